/*
 * Writes a bitmap to the app's internal files directory at full JPEG quality, 100.
 */
package com.dm.xiaoyuan666.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	/** 把图片存成 JPEG 放在应用文件目录，返回路径，失败返回 "" */
	public static String saveFile(Context c, String fileName, Bitmap bitmap) {
		// An existing file with the same name is overwritten.
		File file = new File(c.getFilesDir(), fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				return "";
			}
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
