// Stand-in for xUtils (com.lidroid.xutils): the named file parts of a multipart/form-data body.
package com.lidroid.xutils.http.client.multipart;

import com.lidroid.xutils.http.client.multipart.content.FileBody;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultipartEntity {
	private final Map<String, FileBody> parts = new LinkedHashMap<String, FileBody>();

	public void addPart(String name, FileBody body) {
		parts.put(name, body);
	}

	public Map<String, FileBody> getParts() {
		return parts;
	}
}
