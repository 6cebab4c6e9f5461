/*
 * Hands each URL to Glide, bound to the context given at construction, shows the empty_ch drawable
 * until the image arrives, and caches with DiskCacheStrategy.ALL.
 */
package com.dm.xiaoyuan666.view;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dm.xiaoyuan666.R;

/** 网络图片加载，交给 Glide */
public class ImageLoader {
	private Context mContext;

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void DisplayImage(String url, ImageView imageView) {
		Glide.with(mContext).load(url).placeholder(R.drawable.empty_ch).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
	}
}
