// Stand-in for xUtils (com.lidroid.xutils): a request's parameters, here just its multipart body.
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.client.multipart.MultipartEntity;

public class RequestParams {
	private MultipartEntity bodyEntity;

	public void setBodyEntity(MultipartEntity entity) {
		bodyEntity = entity;
	}

	public MultipartEntity getBodyEntity() {
		return bodyEntity;
	}
}
