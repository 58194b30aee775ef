/*
 * Two integer status constants: zero for success and minus one for failure.
 */
package com.dalsato.common.entity;

public class InvoiceConst {
	public static final int INV_ERROR_OK  = 0;
	public static final int INV_ERROR_BAD = -1;
}
