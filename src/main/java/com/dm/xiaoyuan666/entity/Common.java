/*
 * Carries a server reply. Both update activities fill code and message from the resCode and resMsg
 * fields and treat code 1 as success. The token and shop fields are not set by those requests and
 * stay null there.
 */
package com.dm.xiaoyuan666.entity;

public class Common {

	private int code;
	private String message;
	private String token;
	private String shopID;
	private String shopLogo;
	private String shopName;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getShopID() {
		return shopID;
	}

	public void setShopID(String shopID) {
		this.shopID = shopID;
	}

	public String getShopLogo() {
		return shopLogo;
	}

	public void setShopLogo(String shopLogo) {
		this.shopLogo = shopLogo;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
}
