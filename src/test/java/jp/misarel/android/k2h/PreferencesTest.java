/*
 * Robolectric tests of the Preferences settings screen, which shares the K2Hprefs file with the
 * wallpaper. Helpers seed frame_flag and key_frame before building the activity, fire an item's
 * click listener directly and return the intent it starts. pick walks the picture path by
 * answering the pick intent with a registered content stream.
 */
package jp.misarel.android.k2h;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("K2Hprefs", 0);

	Preferences open(boolean frame, String keyFrame) {
		prefs.edit().putBoolean("frame_flag", frame).putString("key_frame", keyFrame).commit();
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	Intent click(Preferences p, String key) {
		Preference item = p.findPreference(key);
		// Calls the listener directly rather than tapping; an item without a listener would throw
		// NullPointerException here.
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		return shadowOf(p).getNextStartedActivity();
	}

	/*** Picks a picture of these bytes, then waits for the screen to close */
	Preferences pick(byte[] pict, int resultCode) throws Exception {
		Preferences p = open(true, "ON");
		Intent pickIntent = click(p, "preferenceKey_image");
		assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// The content resolver serves these bytes for the URI the result carries.
		shadowOf(p.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(pict));
		shadowOf(p).receiveResult(pickIntent, resultCode, resultCode == Activity.RESULT_OK ? new Intent().setData(uri) : null);
		// Polls up to 500 rounds of 10 ms, about five seconds, sleeping between main-looper idles
		// so work on other threads can post back; it returns even if the screen never closes.
		for(int i = 0; i < 500 && !p.isFinishing(); i++){
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return p;
	}

	@Test
	public void opensWithItemsAndWebOpensSite() {
		Preferences p = open(false, "OFF");
		assertEquals(5, p.getPreferenceScreen().getPreferenceCount());
		Intent web = click(p, "preferenceKey_web");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.wallpaper-site.example/", web.getDataString());
	}

	@Test
	public void frameSwitchEnablesImageItem() {
		Preferences p = open(true, "ON");
		assertEquals("ON", p.findPreference("key_frame").getSummary());
		assertTrue(p.findPreference("preferenceKey_image").isEnabled());
		// Changing the stored key_frame alone updates the summary and enablement of the open
		// screen.
		prefs.edit().putString("key_frame", "OFF").commit();
		assertEquals("OFF", p.findPreference("key_frame").getSummary());
		assertFalse(p.findPreference("preferenceKey_image").isEnabled());
	}

	@Test
	public void frameItemsLeftAloneWithoutFrameFlag() {
		Preferences p = open(false, "ON");
		// With frame_flag false the frame items get neither summary nor click listener, whatever
		// key_frame holds.
		assertNull(p.findPreference("key_frame").getSummary());
		assertNull(p.findPreference("preferenceKey_image").getOnPreferenceClickListener());
	}

	@Test
	public void pickedPictureSavedUprightAtCanvasWidth() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// From SDK 24 on, a world-readable save throws
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		Preferences p = pick(png.toByteArray(), Activity.RESULT_OK);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertTrue(prefs.getBoolean("select_pict_flg", false));
		Bitmap saved = BitmapFactory.decodeFile(p.getFileStreamPath("imgfrm.jpg").getPath());
		// 320x426 matches the 1600x1200 picture turned to 1200x1600 and scaled to width 320: 1600
		// * 320 / 1200 = 426.67, truncated.
		assertEquals(320, saved.getWidth());
		assertEquals(426, saved.getHeight());
	}

	@Test
	public void cancelledOrUnreadablePick() throws Exception {
		// Cancelling keeps the screen open; an undecodable picture closes it with RESULT_CANCELED
		// and leaves select_pict_flg unset.
		assertFalse(pick(new byte[0], Activity.RESULT_CANCELED).isFinishing());
		Preferences p = pick("not a picture".getBytes(), Activity.RESULT_OK);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertFalse(prefs.getBoolean("select_pict_flg", false));
	}
}
