// Stand-in for xUtils (com.lidroid.xutils): a successful answer; result is the response body as a String.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
