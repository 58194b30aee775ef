/*
 * Integer status constants, where zero signals success and negative values signal failure or an
 * unknown outcome.
 */
package com.dalsato.common.entity;

public class COUconst {
	public final static int COU_ERROR_OK  = 0;
	public final static int COU_ERROR_BAD = -1;
	
	public final static int COU_CODE_OK      =  0;
	public final static int COU_CODE_FAILURE = -1;
	public final static int COU_CODE_UNKNOWN= -2;
}
