/*
 * Mutable holder for a total count and a Vector of string items; total is set on its own and is
 * not derived from the item count.
 */
package com.dalsato.common.message;

import java.util.Vector;

public class CommonResponseData {
	private int total;
	private Vector<String> items;

	public CommonResponseData() {
		this.total = 0;
		// Created here so getItems returns an empty, non-null Vector until setItems replaces it.
		items = new Vector<>();	
	}
	
	public int getTotal() { return total;}	
	public Vector<String> getItems() {return items;}
	
	public void setTotal(int total) {this.total = total;}
	public void setItems(Vector<String> items) {this.items = items;}
}
