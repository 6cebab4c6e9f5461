/*
 * Robolectric tests of the merchant account screen, run against the seeded server that AppTest
 * starts fresh for each test. They check the loaded fields, editing nickname, QQ and signature
 * through child screens, picking sex in a dialog, changing the password, and choosing a picture
 * from the album or camera. Each test signs in through the login screen first. Edits are checked
 * both on the open screen and on a newly opened one, so each test shows the change reached the
 * server and was not only displayed.
 */
package com.dm.xiaoyuan666;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {

	/**
	 * Reads the seed record named "merchant" for expected values; get(0) throws if the seed has
	 * none.
	 */
	private static JsonObject merchant() {
		return seed("merchants", m -> m.get("name").getAsString().equals("merchant")).get(0);
	}

	/** The account screen of the signed-in merchant, once it shows the loaded account. */
	private static MyCountActivity openAccount() {
		MyCountActivity count = start(MyCountActivity.class, null);
		// Filling tv_zh is taken as the sign that the background load has posted, before any field
		// is read.
		waitText(count.getWindow().getDecorView(), R.id.tv_zh);
		return count;
	}

	/** Runs the screen the account screen started for a result, and hands that result back. */
	private static <T extends Activity> T edit(MyCountActivity count, int row, Class<T> type, int field, String value) {
		count.findViewById(row).performClick();
		// The request is peeked, not taken, so next() can still start the child screen, and
		// receiveResult later matches it to its request code.
		Intent request = shadowOf(count).peekNextStartedActivityForResult().intent;
		T screen = next(count, type);
		type(screen, field, value);
		screen.findViewById(R.id.btn_save).performClick();
		// The child's result is read only once it is finishing, since saving may first wait on
		// background work.
		waitFor(screen::isFinishing);
		// Hands the child's code and data to the account screen, whose update of the shown value
		// the assertions after each edit check.
		shadowOf(count).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	private static String shown(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	@Test
	public void accountScreenShowsTheSeededAccount() {
		signIn();
		MyCountActivity count = openAccount();
		JsonObject m = merchant();
		assertEquals(m.get("name").getAsString(), shown(count, R.id.tv_zh));
		assertEquals(m.get("nickname").getAsString(), shown(count, R.id.tv_name));
		assertEquals(m.get("sex").getAsString(), shown(count, R.id.tv_sex1));
		assertEquals(m.get("qq").getAsString(), shown(count, R.id.tv_qqh));
		assertEquals(m.get("signature").getAsString(), shown(count, R.id.tv_grqm1));
		// the seeded picture replaces the layout's round placeholder
		ImageView image = count.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null && !(image.getDrawable() instanceof GradientDrawable));
	}

	@Test
	public void nicknameQqAndSignatureAreSavedAndShown() {
		signIn();
		MyCountActivity count = openAccount();
		// Each edit screen must return its own result code: 1 for nickname, 2 for QQ, 3 for
		// signature.
		assertEquals(1, shadowOf(edit(count, R.id.rl_nick, NickNameActivity.class, R.id.et_update_nick, "新昵称")).getResultCode());
		assertEquals("新昵称", shown(count, R.id.tv_name));
		assertEquals(2, shadowOf(edit(count, R.id.rl_qq, QQActivity.class, R.id.et_update_qq, "87654321")).getResultCode());
		assertEquals("87654321", shown(count, R.id.tv_qqh));
		assertEquals(3, shadowOf(edit(count, R.id.rl_grqm, PersonalSignatureActivity.class, R.id.et_update_grqm, "今天休息")).getResultCode());
		assertEquals("今天休息", shown(count, R.id.tv_grqm1));

		// A second account screen loads from the server again, which proves the three edits were
		// saved.
		MyCountActivity again = openAccount();
		assertEquals("新昵称", shown(again, R.id.tv_name));
		assertEquals("87654321", shown(again, R.id.tv_qqh));
		assertEquals("今天休息", shown(again, R.id.tv_grqm1));
	}

	@Test
	public void sexPickedInTheDialogIsSaved() {
		signIn();
		MyCountActivity count = openAccount();
		count.findViewById(R.id.rl_sex).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the sex dialog must be "女"; clicking it must update the label at once.
		assertEquals("女", shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("女", shown(count, R.id.tv_sex1));
		// AsyncTasks run one after another: the reopened screen loads after the change was sent
		assertEquals("女", shown(openAccount(), R.id.tv_sex1));
	}

	@Test
	public void passwordChangesOnlyWithTheRightOldPassword() {
		signIn();
		MyCountActivity count = openAccount();
		count.findViewById(R.id.rl_xgmm).performClick();
		UpdatePasswordActivity pass = next(count, UpdatePasswordActivity.class);
		type(pass, R.id.et_update_pass, "wrong");
		type(pass, R.id.et_update_pass1, "654321");
		pass.findViewById(R.id.btn_save).performClick();
		// The wrong old password must produce this toast and leave the screen open so the user can
		// retry.
		waitForToast("原密码错误");
		assertFalse(pass.isFinishing());

		// Only the old password is retyped; the new-password field still holds "654321".
		type(pass, R.id.et_update_pass, merchant().get("password").getAsString());
		pass.findViewById(R.id.btn_save).performClick();
		// saved only now: the old password was still the seeded one after the wrong try
		waitFor(pass::isFinishing);

		// a fresh start: the old password no longer signs in, the new one does
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
		LoginActivity login = tryLogin("merchant", merchant().get("password").getAsString());
		// The seeded password must now be refused with this toast; the same login screen then
		// retries with the new one.
		waitForToast("登录失败，用户名或密码错误");
		type(login, R.id.et_login_pass, "654321");
		login.findViewById(R.id.btn_login).performClick();
		// The new password must sign in, finishing the login screen and starting MainActivity.
		waitFor(login::isFinishing);
		next(login, MainActivity.class);
	}

	@Test
	public void albumPictureIsCroppedSavedShownAndUploaded() throws Exception {
		signIn();
		MyCountActivity count = openAccount();
		count.findViewById(R.id.image).performClick();
		// Clicking the picture must show the chooser popup; its Photo item closes it and starts an
		// album pick.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
		assertFalse(pop.isShowing());
		Intent pick = shadowOf(count).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Returning a picked image URI must start a crop of that same URI.
		shadowOf(count).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(count).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());

		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// The crop result carries the bitmap under the "data" extra; the screen must show that
		// exact bitmap and write it to temphead.jpg in its files directory.
		shadowOf(count).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(photo, ((BitmapDrawable) ((ImageView) count.findViewById(R.id.image)).getDrawable()).getBitmap());
		byte[] jpeg = Files.readAllBytes(new File(count.getFilesDir(), "temphead.jpg").toPath());
		assertTrue(jpeg.length > 0);
		// The upload runs in the background, so its success toast is awaited rather than asserted
		// at once.
		waitForToast("头像上传成功");

		// the server keeps the saved file as the merchant's picture, and the reopened screen loads it
		String icon = post(1018, "{\"merchantId\":\"1\"}").getAsJsonObject("resData").get("icon").getAsString();
		assertArrayEquals(jpeg, new OkHttpClient().newCall(new Request.Builder().url(icon).build()).execute().body().bytes());
		ImageView image = openAccount().findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null && !(image.getDrawable() instanceof GradientDrawable));
	}

	@Test
	public void cancelledCameraStartsNoCrop() {
		signIn();
		MyCountActivity count = openAccount();
		ImageView image = count.findViewById(R.id.image);
		// the picture has loaded (no load is left running past the test)
		waitFor(() -> image.getDrawable() != null && !(image.getDrawable() instanceof GradientDrawable));
		image.performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
		// The camera item must start an image capture.
		Intent take = shadowOf(count).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// A cancelled capture with no data must start nothing further, in particular no crop.
		shadowOf(count).receiveResult(take, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(count).getNextStartedActivity());
	}
}
