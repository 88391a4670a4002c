/*
 * Serializable holder for one draw result, its winning user, two timestamps and a product id.
 */
package com.ralnevio.lucky.api.data.history;

import android.text.TextUtils;

import java.io.Serializable;

public class PrizeResult implements Serializable {

	private static final long serialVersionUID = 7911535732153272741L;

	public String result;
	public UserData user;
	
	public long num1;
	public String num2;
	
	public String prizeTime;
	public String createdAt;
	
	public int productId;
	
	/**
	 * True when result is null or an empty string, checked through TextUtils.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(result);
	}
	
}
