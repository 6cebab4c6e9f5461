// Stand-in for xUtils (com.lidroid.xutils): the failure handed to RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(String msg) {
		super(msg);
	}
}
