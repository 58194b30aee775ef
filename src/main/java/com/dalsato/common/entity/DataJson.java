/*
 * Holds one array of JSON objects, set and read as a whole.
 */
package com.dalsato.common.entity;

import com.alibaba.fastjson.JSONObject;

public class DataJson {
	private JSONObject[] items;

	public JSONObject[] getItems() {
		return items;
	}
	public void setItems(JSONObject[] items) {
		this.items = items;
	}
}
