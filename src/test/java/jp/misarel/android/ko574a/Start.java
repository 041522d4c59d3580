/*
 * Plays the host's part for tests: holder wraps a given canvas in a SurfaceHolder, and start runs
 * the engine lifecycle for one simulated second, saves the frame to a PNG and prints the settings
 * screen's title and items.
 */
package jp.misarel.android.ko574a;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import jp.misarel.android.k2h.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/***
 * The start: does the host's part (Robolectric here) for the wallpaper and its settings screen.
 * Run by `mvn -q test -Dtest=Start`, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/*** A SurfaceHolder whose lockCanvas() gives this canvas */
	public static SurfaceHolder holder(final Canvas canvas) {
		return (SurfaceHolder)Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
			(proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
	}

	@Test
	public void start() throws Exception {
		WallpaperService.Engine engine = Robolectric.setupService(Wallpaper.class).onCreateEngine();
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = holder(new Canvas(bmp));
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// Advances the main looper by one second, running the 50 ms draw loop if the licence check
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// An untouched bitmap still reads 0 at the origin, so 0 there means no frame was drawn.
		System.out.println("Wallpaper visible for 1 s: " + (bmp.getPixel(0, 0) == 0
			? "no frame drawn (the licence stand-in refuses)" : "frames drawn") + "; written to target/wallpaper.png");

		PreferenceScreen screen = Robolectric.buildActivity(Preferences.class).setup().get().getPreferenceScreen();
		System.out.println("Settings screen \"" + screen.getTitle() + "\":");
		for(int i = 0; i < screen.getPreferenceCount(); i++){
			System.out.println("  " + screen.getPreference(i).getTitle());
		}
	}
}
