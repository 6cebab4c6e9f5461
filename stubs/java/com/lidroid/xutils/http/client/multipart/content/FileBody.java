// Stand-in for xUtils (com.lidroid.xutils): a file sent as one multipart part.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.File;

public class FileBody {
	private final File file;

	public FileBody(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getMimeType() {
		return "application/octet-stream";
	}
}
