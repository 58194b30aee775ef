/*
 * Mutable envelope that pairs an integer result code with a CommonResponseData payload.
 */
package com.dalsato.common.message;

public class CommonRespsoneJson {
	private int ret;
	private CommonResponseData data;
	
	public CommonRespsoneJson() {
		this.ret = 0;
		// Built eagerly, so a fresh instance has ret 0 and an empty payload instead of null.
		this.data = new CommonResponseData();
	}
	
	public int getRet() { return ret;}
	public CommonResponseData getData() { return data;}
	
	public void setRet(int ret) {this.ret = ret;}
	public void setData(CommonResponseData data) {this.data = data;}
}
