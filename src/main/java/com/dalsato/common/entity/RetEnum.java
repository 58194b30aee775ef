package com.dalsato.common.entity;

/**
 * The ret of a contract query.
 */
public enum RetEnum {
	RET_SUCCESS(0);

	private final int code;

	RetEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
