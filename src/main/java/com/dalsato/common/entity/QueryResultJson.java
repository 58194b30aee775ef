/*
 * Mutable holder that pairs an integer result code with a DataJson payload; ret starts at zero and
 * data at null until set.
 */
package com.dalsato.common.entity;

public class QueryResultJson {
	private int       ret;
	private DataJson  data;
	
	/***** GETTER *****/
	public int getRet() {
		return ret;
	}
	public DataJson getData() {
		return data;
	}
	
	/***** SETTER *****/
	public void setRet(int ret) {
		this.ret = ret;
	}
	public void setData(DataJson data) {
		this.data = data;
	}

}
