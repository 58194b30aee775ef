package com.dalsato.common.entity;

/**
 * Result of a COU transaction: code 0 on success, -1 when the contract refused, -2 when no
 * answer came back; msg carries the contract's info or the failure.
 */
public class EngineResponse {
	private int    code;
	private String msg;

	/***** GETTER *****/
	public int getCode() {
		return code;
	}
	public String getMsg() {
		return msg;
	}

	/***** SETTER *****/
	public void setCode(int code) {
		this.code = code;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
