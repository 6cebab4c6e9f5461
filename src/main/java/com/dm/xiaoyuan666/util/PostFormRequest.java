/*
 * Volley form POST whose single ResponseListener receives both the decoded body and any error.
 * Volley encodes the params map as the form body, and caching is turned off for this request.
 */
package com.dm.xiaoyuan666.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/** 表单 POST 请求，返回字符串 */
public class PostFormRequest extends Request<String> {

	private Map<String, String> mParams;
	private ResponseListener<String> mListener;

	public PostFormRequest(String url, Map<String, String> params, ResponseListener<String> listener) {
		// The listener is passed to super as the error listener and also kept here for successful
		// responses.
		super(Method.POST, url, listener);
		mParams = params;
		mListener = listener;
		setShouldCache(false);
	}

	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String data;
		try {
			// The charset comes from the Content-Type header and defaults to UTF-8; if that name
			// is unsupported, the platform default charset is used instead.
			data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			data = new String(response.data);
		}
		return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}
}
