/*
 * Shared base of a live wallpaper: the engine copies surface size, scroll offset, visibility and
 * touches into fields, and a main-thread Handler runs the draw loop. Each frame opens with
 * mainShow, which locks the surface canvas into the shared canvas field. It closes with
 * mainShowAfter, which draws the optional frame picture and the settings button, posts the canvas
 * and queues the next frame 50 ms later while visible. Settings come from the K2Hprefs file and
 * are re-read each time the wallpaper is shown.
 */
package jp.misarel.android.k2h;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Random;

import licence.LicenceService;

/***
 * ライブ壁紙の共通処理
 */
public class BaseWallpaper extends WallpaperService {

	/**
	 * auth_szid and auth_flag must be set before init runs from the engine's onCreate; with
	 * auth_flag false the check is skipped and auth_ok stays true.
	 */
	protected String auth_szid;
	protected boolean auth_flag;
	protected boolean frame_flag;

	protected Resources res;
	protected Canvas canvas;
	protected Bitmap[] imgNum;
	protected Bitmap[] bitmap;
	protected int kira_size;
	protected boolean kiraOk;
	protected int cnt1;
	/**
	 * Scroll position on the 0..1 scale of the host's xOffset; 0.5 is the centre, and it is forced
	 * back there when scrolling is off.
	 */
	protected float x2 = 0.5f;
	protected float ox;
	protected float y2;

	private boolean auth_ok = true;
	private SurfaceHolder holder;
	private int cw;
	private int ch;
	private boolean visible;
	private boolean scroll_flag;
	/**
	 * kira_count comes from the key_kira setting; kira_max is the count given to kiraInit and is
	 * used instead unless it is 0.
	 */
	private int kira_count;
	private int kira_max;
	private Rect kira_area;
	private float[] kira_pt;
	private Bitmap kira;
	private Bitmap bt0;
	private Bitmap bt1;
	private Bitmap bakicon;
	private Bitmap imgFrm;
	private boolean bt_down;
	private Random rnd = new Random();
	private Handler handler = new Handler(Looper.getMainLooper());

	/*** 描画ループ: ライセンス確認が通らない間は描画しない */
	private Runnable drawRunner = new Runnable() {
		@Override
		public void run() {
			// When the licence check failed, this runner draws nothing and schedules nothing
			// itself.
			if(auth_ok){
				mainShow();
			}
		}
	};

	/*** 基本設定の初期化 */
	public void init() {
		Log.d("MyApp","B init");
		res = getResources();
		// The settings screen reads this same key to decide whether to offer its frame items;
		// commit writes synchronously.
		getSharedPreferences("K2Hprefs", MODE_PRIVATE).edit().putBoolean("frame_flag", frame_flag).commit();
		if(auth_flag){
			auth_ok = LicenceService.check(this, auth_szid);
		}
		readPrefs();
	}

	/*** 設定読み込み */
	private void readPrefs() {
		SharedPreferences prefs = getSharedPreferences("K2Hprefs", MODE_PRIVATE);
		kira_count = Integer.parseInt(prefs.getString("key_kira", "10"));
		scroll_flag = prefs.getString("key_scroll", "ON").equals("ON");
		if(!scroll_flag){
			x2 = 0.5f;
		}
		imgFrm = null;
		// The frame picture loads only when frames are allowed, switched on and a picture was
		// picked; decodeFile gives null for a missing file, so no frame is drawn.
		if(frame_flag && prefs.getString("key_frame", "OFF").equals("ON") && prefs.getBoolean("select_pict_flg", false)){
			imgFrm = BitmapFactory.decodeFile(getFileStreamPath("imgfrm.jpg").getPath());
		}
	}

	/*** ボタン画像読み込み */
	public void init2(Resources res, int idBt0, int idBt1, int idBak) {
		bt0 = BitmapFactory.decodeResource(res, idBt0);
		bt1 = BitmapFactory.decodeResource(res, idBt1);
		bakicon = BitmapFactory.decodeResource(res, idBak);
	}

	/*** 画像の色を置き換える (透明度はそのまま) */
	public Bitmap bitmapSetColor(Resources res, int id, int color) {
		Bitmap src = BitmapFactory.decodeResource(res, id);
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		for(int i = 0; i < px.length; i++){
			// Keeps each pixel's alpha byte and takes only the RGB of color, so color's own alpha
			// is ignored: 0x80FFFFFF with 0xFF123456 becomes 0x80123456.
			px[i] = (px[i] & 0xFF000000) | (color & 0xFFFFFF);
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	/*** 描画開始 */
	public void mainShow() {
		canvas = (holder == null) ? null : holder.lockCanvas();
	}

	/*** 描画終了: フレーム画像とボタンを描いて表示し、次の描画を予約 */
	public void mainShowAfter() {
		if(canvas != null){
			if(imgFrm != null){
				canvas.drawBitmap(imgFrm, 0, 0, null);
			}
			Rect r = btRect();
			canvas.drawBitmap(bakicon, r.left, r.top, null);
			canvas.drawBitmap(bt_down ? bt1 : bt0, r.left, r.top, null);
			holder.unlockCanvasAndPost(canvas);
			canvas = null;
		}
		// Removing the pending runner first keeps at most one frame queued, even if
		// onVisibilityChanged already posted one; the loop stops once hidden.
		handler.removeCallbacks(drawRunner);
		if(visible){
			handler.postDelayed(drawRunner, 50);
		}
	}

	/*** 設定ボタンの位置 (右下) */
	private Rect btRect() {
		// Square at the bottom-right corner, the size of the back icon: a 480x800 surface with an
		// 80x80 icon gives (400, 720)-(480, 800). Both button images are drawn from its top-left.
		return new Rect(cw - bakicon.getWidth(), ch - bakicon.getHeight(), cw, ch);
	}

	/***
	 * 日時の数字を描画
	 * kind 0/1:時 2/3:分 4/5:月 6/7:日 (十の位/一の位) 8:曜日 (0=日曜)
	 */
	public void drawNum2(Canvas canvas, float x, float y, float angle, float scale, int alpha, int kind, int base) {
		Calendar cal = Calendar.getInstance();
		int num;
		switch(kind / 2){
			case 0: num = cal.get(Calendar.HOUR_OF_DAY); break;
			case 1: num = cal.get(Calendar.MINUTE); break;
			case 2: num = cal.get(Calendar.MONTH) + 1; break;
			case 3: num = cal.get(Calendar.DAY_OF_MONTH); break;
			default: num = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY; break;
		}
		if(kind < 8){
			// Even kinds take the tens digit, odd kinds the units: at 14:37 kind 2 gives 3 and
			// kind 3 gives 7. kind 8 and above keep the weekday whole, 0 for Sunday.
			num = (kind % 2 == 0) ? num / 10 : num % 10;
		}
		// The bitmap's top-left goes to (x, y), and rotation and scale both pivot on that corner.
		Matrix matrix = new Matrix();
		matrix.setTranslate(x, y);
		matrix.postRotate(angle, x, y);
		matrix.postScale(scale, scale, x, y);
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		canvas.drawBitmap(imgNum[base + num], matrix, paint);
	}

	/*** キラ初期化: count 0 は設定の個数、area null は画面全体 */
	public void kiraInit(int count, Resources res, int id, Rect area) {
		kira = BitmapFactory.decodeResource(res, id);
		kira_max = count;
		kira_area = area;
		kira_pt = null;
		kiraOk = true;
	}

	/*** キラ描画: cnt1 が 0 に戻るたびに新しい位置 */
	public void kiraDraw() {
		Rect a = (kira_area == null) ? new Rect(0, 0, canvas.getWidth(), canvas.getHeight()) : kira_area;
		if(kira_pt == null || cnt1 == 0){
			// Re-rolls all positions when none exist or cnt1 is 0; a count of 0 gives an empty
			// array and draws nothing.
			int n = (kira_max == 0) ? kira_count : kira_max;
			kira_pt = new float[n * 2];
			for(int i = 0; i < kira_pt.length; i += 2){
				kira_pt[i] = a.left + rnd.nextFloat() * a.width();
				kira_pt[i + 1] = a.top + rnd.nextFloat() * a.height();
			}
		}
		// Half-size follows a triangle over cnt1: kira_size 40 with cnt1 5 gives 40*5/20 = 10, a
		// 20-pixel square; cnt1 10 gives 40 pixels, cnt1 0 or 20 nothing.
		float s = kira_size * (10 - Math.abs(cnt1 - 10)) / 20F;
		for(int i = 0; i < kira_pt.length; i += 2){
			canvas.drawBitmap(kira, null, new RectF(kira_pt[i] - s, kira_pt[i + 1] - s, kira_pt[i] + s, kira_pt[i + 1] + s), null);
		}
	}

	/*** タッチイベント処理 (サブクラスで実装) */
	protected void mainTouchEvent(MotionEvent event) {
	}

	@Override
	public Engine onCreateEngine() {
		return new BaseEngine();
	}

	/***
	 * 壁紙エンジン
	 */
	class BaseEngine extends Engine {

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			init();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			super.onSurfaceChanged(surfaceHolder, format, width, height);
			holder = surfaceHolder;
			cw = width;
			ch = height;
			getSharedPreferences("K2Hprefs", MODE_PRIVATE).edit().putInt("canvas_xs", width).commit();
			// bitmap[0] must be loaded by now: a 960-wide background on a 480-wide surface gives
			// ox 480, and 1000 high on 800 gives y2 = -100, centred.
			ox = Math.max(0, bitmap[0].getWidth() - width);
			y2 = (height - bitmap[0].getHeight()) / 2F;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			if(scroll_flag){
				x2 = xOffset;
			}
		}

		@Override
		public void onVisibilityChanged(boolean v) {
			visible = v;
			handler.removeCallbacks(drawRunner);
			if(v){
				// Re-reading on every show applies changes made on the settings screen; hiding
				// only cancels the pending frame.
				readPrefs();
				handler.post(drawRunner);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// A press counts only if it starts and ends inside the button: DOWN records where it
			// began, MOVE changes nothing, and any other action ends it.
			boolean on = btRect().contains((int)event.getX(), (int)event.getY());
			int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN){
				bt_down = on;
			}else if(action != MotionEvent.ACTION_MOVE){
				if(bt_down && on && action == MotionEvent.ACTION_UP){
					Intent intent = new Intent(BaseWallpaper.this, Preferences.class);
					// Starting an activity from a service context needs a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				bt_down = false;
			}
			mainTouchEvent(event);
		}
	}
}
