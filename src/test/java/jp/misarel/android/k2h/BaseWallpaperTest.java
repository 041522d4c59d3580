/*
 * Robolectric tests drive the Wallpaper engine by hand through its lifecycle, offset and touch
 * calls, then check pixels of a 480x800 bitmap and what the recording canvas saw. Drawing goes
 * through Start.holder, so mainShow gets this canvas and posting leaves the pixels in bmp. Most
 * tests call mainShow directly instead of running the Handler loop, and setting changes reach the
 * engine through onVisibilityChanged(true).
 */
package jp.misarel.android.k2h;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.misarel.android.ko574a.Start;
import jp.misarel.android.ko574a.Wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseWallpaperTest {

	static final int SKY = 0xFF64B5F6;

	Wallpaper wp = Robolectric.setupService(Wallpaper.class);
	WallpaperService.Engine engine = wp.onCreateEngine();
	Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	List<RectF> kira = new ArrayList<>();
	List<Bitmap> nums = new ArrayList<>();

	/*** a canvas that records the sparkles and the digits drawn */
	Canvas canvas = new Canvas(bmp) {
		@Override
		public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint paint) {
			kira.add(dst);
			super.drawBitmap(b, src, dst, paint);
		}

		@Override
		public void drawBitmap(Bitmap b, Matrix matrix, Paint paint) {
			nums.add(b);
			super.drawBitmap(b, matrix, paint);
		}
	};

	/*** Creates the engine as the host does */
	void start() {
		// start must come before any drawing: onCreate runs init, and onSurfaceChanged stores the
		// holder and size that mainShow and btRect need.
		SurfaceHolder holder = Start.holder(canvas);
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
	}

	void prefs(String key, String value) {
		wp.getSharedPreferences("K2Hprefs", 0).edit().putString(key, value).commit();
	}

	@Test
	public void drawsFrame() {
		start();
		wp.mainShow();
		assertEquals(SKY, bmp.getPixel(100, 100));
		assertEquals(Color.BLACK, bmp.getPixel(300, 100));
		assertNotEquals(SKY, bmp.getPixel(150, 425));
		assertEquals(0xFF2E7D32, bmp.getPixel(100, 730));
		assertEquals(0xFF9E9E9E, bmp.getPixel(402, 760));
		assertEquals(0xFF1565C0, bmp.getPixel(440, 732));
		// The first frame records no sparkle rectangles; after the second, at least one sparkle
		// centre must show the sparkle colour.
		assertTrue(kira.isEmpty());
		wp.mainShow();
		assertTrue(kira.stream().anyMatch(r -> bmp.getPixel((int)r.centerX(), (int)r.centerY()) == 0xFFFFEB3B));
	}

	@Test
	public void licenceRefusedDrawsNoFrame() {
		start();
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// LicenceService.check returns false, so the runner never calls mainShow and the pixel
		// keeps the bitmap's initial zero.
		assertEquals(0, bmp.getPixel(100, 100));
	}

	@Test
	public void scrollMovesBackgroundUnlessOff() {
		start();
		engine.onOffsetsChanged(1F, 0F, 0.25F, 0F, -480, 0);
		wp.mainShow();
		assertEquals(Color.BLACK, bmp.getPixel(100, 100));
		prefs("key_scroll", "OFF");
		// Re-reading the OFF setting recentres x2 at 0.5, and the following offset call is
		// ignored.
		engine.onVisibilityChanged(true);
		engine.onOffsetsChanged(1F, 0F, 0.25F, 0F, -480, 0);
		wp.mainShow();
		assertEquals(SKY, bmp.getPixel(100, 100));
	}

	@Test
	public void sparkleCountFollowsSetting() {
		prefs("key_kira", "5");
		start();
		wp.mainShow();
		wp.mainShow();
		assertEquals(5, kira.size());
		prefs("key_kira", "0");
		engine.onVisibilityChanged(true);
		kira.clear();
		// Zeroing cnt1 forces a re-roll, now with the setting's count of 0, so no sparkle is
		// drawn.
		wp.cnt1 = 0;
		wp.mainShow();
		assertTrue(kira.isEmpty());
	}

	@Test
	public void buttonOpensSettings() {
		start();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 440, 760, 0));
		wp.mainShow();
		// DOWN inside the button sets the pressed state, so the next frame draws the pressed
		// image.
		assertEquals(0xFFEF6C00, bmp.getPixel(440, 732));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 440, 760, 0));
		Intent started = shadowOf(wp).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Both touch events also reached the subclass hook, counted by its log line.
		assertEquals(2, ShadowLog.getLogsForTag("MyApp").stream().filter(l -> l.msg.equals("W onTouchEvent")).count());
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// A press that starts outside the button opens nothing, even if it ends on it.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 440, 760, 0));
		assertNull(shadowOf(wp).getNextStartedActivity());
	}

	@Test
	public void showsPickedPicture() throws Exception {
		start();
		Bitmap pict = Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888);
		pict.eraseColor(Color.RED);
		try (FileOutputStream out = wp.openFileOutput("imgfrm.jpg", 0)) {
			pict.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		prefs("key_frame", "ON");
		wp.getSharedPreferences("K2Hprefs", 0).edit().putBoolean("select_pict_flg", true).commit();
		// Set after init, so only readPrefs on the next visibility change sees it.
		wp.frame_flag = true;
		engine.onVisibilityChanged(true);
		wp.mainShow();
		int c = bmp.getPixel(10, 10);
		// JPEG is lossy, so red is checked within a margin.
		assertTrue(Color.red(c) > 240 && Color.green(c) < 16);
	}

	@Test
	public void tintKeepsAlphaAndDigitsFollowTheClock() {
		start();
		assertEquals(0, Color.alpha(wp.imgNum[0].getPixel(0, 0)));
		assertEquals(0xFF362805, wp.imgNum[0].getPixel(20, 85));
		Calendar c;
		do {
			c = Calendar.getInstance();
			nums.clear();
			for(int kind = 0; kind < 9; kind++){
				wp.drawNum2(canvas, 0, 0, 0, 1F, 255, kind, kind < 8 ? 0 : 10);
			}
		} while(c.get(Calendar.MINUTE) != Calendar.getInstance().get(Calendar.MINUTE));
		int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE), mo = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
		// The weekday set starts at base 10, so its index is 10 + DAY_OF_WEEK - 1; Sunday gives
		// 10.
		int[] digit = {h / 10, h % 10, m / 10, m % 10, mo / 10, mo % 10, d / 10, d % 10, 9 + c.get(Calendar.DAY_OF_WEEK)};
		for(int kind = 0; kind < 9; kind++){
			assertSame("kind " + kind, wp.imgNum[digit[kind]], nums.get(kind));
		}
	}
}
