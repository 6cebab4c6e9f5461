// Stand-in for the RongCloud IM kit (io.rong.imkit): token sign-in at the stand-in server, current user, private chat intent.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

/**
 * Unlike the RongCloud kit, init and setMessageAttachedUserInfo do nothing, and
 * setUserInfoProvider ignores its cache flag. connect posts the token to a local server: HTTP 200
 * calls onSuccess with the body, any other code calls onTokenIncorrect, and a thrown error calls
 * onError.
 */
public class RongIM {
	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	private static final RongIM INSTANCE = new RongIM();
	private static UserInfoProvider userInfoProvider;
	private UserInfo currentUserInfo;

	public static void init(Context context) {
	}

	public static RongIM getInstance() {
		return INSTANCE;
	}

	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Runnable answer;
				try {
					Response response = new OkHttpClient().newCall(new Request.Builder().url("http://localhost/im/connect")
							.post(new FormEncodingBuilder().add("token", token).build()).build()).execute();
					final String body = response.body().string();
					answer = response.code() == 200 ? new Runnable() {
						public void run() {
							callback.onSuccess(body);
						}
					} : new Runnable() {
						public void run() {
							callback.onTokenIncorrect();
						}
					};
				} catch (Exception e) {
					answer = new Runnable() {
						public void run() {
							callback.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
						}
					};
				}
				handler.post(answer);
			}
		}.start();
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		userInfoProvider = provider;
	}

	public static UserInfoProvider getUserInfoProvider() {
		return userInfoProvider;
	}

	public void setCurrentUserInfo(UserInfo userInfo) {
		currentUserInfo = userInfo;
	}

	public void setMessageAttachedUserInfo(boolean state) {
	}

	public void startPrivateChat(Context context, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon().appendPath("conversation")
				.appendPath("private").appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
