// Stand-in for xUtils (com.lidroid.xutils): a multipart POST sent with OkHttp on a thread, answered on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Map;

/**
 * Sends each request on a new thread and posts onSuccess or onFailure to the main looper; unlike
 * xUtils, send returns no HttpHandler to cancel with, and of the params only the multipart file
 * parts are sent.
 */
public class HttpUtils {
	private static final OkHttpClient CLIENT = new OkHttpClient();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		new Thread() {
			@Override
			public void run() {
				try {
					Response response = CLIENT.newCall(new Request.Builder().url(url)
							.method(method.name(), body(params.getBodyEntity())).build()).execute();
					@SuppressWarnings("unchecked")
					final T result = (T) response.body().string();
					if (response.isSuccessful()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callBack.onSuccess(new ResponseInfo<T>(result));
							}
						});
					} else {
						fail(callBack, "HTTP " + response.code());
					}
				} catch (Exception e) {
					fail(callBack, e.toString());
				}
			}
		}.start();
	}

	private static RequestBody body(MultipartEntity entity) {
		if (entity == null || entity.getParts().isEmpty()) {
			return RequestBody.create(null, new byte[0]);
		}
		MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
		for (Map.Entry<String, FileBody> part : entity.getParts().entrySet()) {
			FileBody f = part.getValue();
			builder.addFormDataPart(part.getKey(), f.getFile().getName(),
					RequestBody.create(MediaType.parse(f.getMimeType()), f.getFile()));
		}
		return builder.build();
	}

	private void fail(final RequestCallBack<?> callBack, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(new HttpException(msg), msg);
			}
		});
	}
}
