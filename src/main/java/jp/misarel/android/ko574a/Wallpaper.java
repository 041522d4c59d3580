/*
 * A live wallpaper that configures BaseWallpaper for this design and draws each frame. init sets
 * the identification fields and calls super.init, then loads the button, number and background
 * bitmaps and sets the kira size. mainShow runs between super.mainShow and super.mainShowAfter and
 * paints onto the shared canvas: numbers sit between two background layers, with the kira effect
 * on top. Touch events are only logged.
 */
package jp.misarel.android.ko574a;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;

import jp.misarel.android.k2h.BaseWallpaper;

/***
 * ライブ壁紙処理
 */
public class Wallpaper extends BaseWallpaper {

	
	/*** 描画動作初期化 */
    @Override
	public void init() {
		Log.d("MyApp","W init");
		auth_szid	= "ko574";
		auth_flag	= true;
		frame_flag	= false;
		
		//基本設定の初期化
		super.init();
		
		//リソース定義開始
		Resources res = getResources();
		
		//　ボタン画像
        super.init2(res, R.drawable.bt0, R.drawable.bt1, R.drawable.bakicon);
		
		// 画像読み込み
		BitmapFactory.Options opt	= new BitmapFactory.Options();
		// inScaled false keeps the backgrounds at their pixel size, without density scaling.
		opt.inScaled	= false;
		
		// 数字処理画像
		imgNum		= new Bitmap[17];
		// 17 entries: n0–n9 at indices 0–9 and w0–w6 at 10–16, each passed the same value to
		// bitmapSetColor.
		imgNum[0]	= bitmapSetColor(res, R.drawable.n0 ,3549189);
		imgNum[1]	= bitmapSetColor(res, R.drawable.n1 ,3549189);
		imgNum[2]	= bitmapSetColor(res, R.drawable.n2 ,3549189);
		imgNum[3]	= bitmapSetColor(res, R.drawable.n3 ,3549189);
		imgNum[4]	= bitmapSetColor(res, R.drawable.n4 ,3549189);
		imgNum[5]	= bitmapSetColor(res, R.drawable.n5 ,3549189);
		imgNum[6]	= bitmapSetColor(res, R.drawable.n6 ,3549189);
		imgNum[7]	= bitmapSetColor(res, R.drawable.n7 ,3549189);
		imgNum[8]	= bitmapSetColor(res, R.drawable.n8 ,3549189);
		imgNum[9]	= bitmapSetColor(res, R.drawable.n9 ,3549189);
		imgNum[10]	= bitmapSetColor(res, R.drawable.w0 ,3549189);
		imgNum[11]	= bitmapSetColor(res, R.drawable.w1 ,3549189);
		imgNum[12]	= bitmapSetColor(res, R.drawable.w2 ,3549189);
		imgNum[13]	= bitmapSetColor(res, R.drawable.w3 ,3549189);
		imgNum[14]	= bitmapSetColor(res, R.drawable.w4 ,3549189);
		imgNum[15]	= bitmapSetColor(res, R.drawable.w5 ,3549189);
		imgNum[16]	= bitmapSetColor(res, R.drawable.w6 ,3549189);
		
		// 背景画像
		bitmap = new Bitmap[2];
		// mainShow uses these two backgrounds by index, as the bottom and top layers.
		bitmap[0]	= BitmapFactory.decodeResource(res, R.drawable.img1 , opt);
		bitmap[1]	= BitmapFactory.decodeResource(res, R.drawable.img2 , opt);
		
		//キラ表示サイズ
		kira_size	= 200;

	}


	/*** 描画動作 */
	@Override
	public void mainShow() {
		super.mainShow();
		// When canvas is null, drawing is skipped, but the counter and mainShowAfter still run.
		if(canvas != null){
			canvas.drawColor(Color.BLACK);
			// bitmap[1] uses the same -(x2*ox), y2 offset, so both layers stay aligned as the
			// offset changes.
			canvas.drawBitmap(bitmap[0], -(x2*ox), y2, null);

			// Nine drawNum2 calls place indices 0 to 8 at fixed coordinates, with float arguments
			// from 1 down to 0.3; only the last call passes a non-zero final argument.
			drawNum2(canvas, 140,340,0,1F,	180,0,0);
			drawNum2(canvas, 195,340,0,1F,	220,1,0);
			drawNum2(canvas, 290,345,0,0.9F,180,2,0);
			drawNum2(canvas, 340,340,0,1F,	220,3,0);

			drawNum2(canvas, 239,425,0,0.6F,180,4,0);
			drawNum2(canvas, 275,425,0,0.6F,200,5,0);

			drawNum2(canvas, 278,490,0,0.4F,220,6,0);
			drawNum2(canvas, 300,490,0,0.43F,220,7,0);

			drawNum2(canvas, 180,480,0,0.3F,180,8,10);
	
			// Drawn after the numbers, so this layer covers them wherever it is opaque.
			canvas.drawBitmap(bitmap[1],-(x2*ox), y2, null);
			// While kiraOk is false, each frame calls kiraInit with pf1 instead of kiraDraw.
			if(!kiraOk){
				kiraInit(0, res, R.drawable.pf1,null);
			}else{
				kiraDraw();
			}
		}

		//描画カウンタ更新
		cnt1++;
		// cnt1 cycles through 0..20, dropping back to 0 on the frame it would reach 21.
		if(cnt1 > 20){cnt1 = 0;}

		super.mainShowAfter();
	}



	/*** タッチイベント処理 */
	@Override
	protected void mainTouchEvent(MotionEvent event) {
		Log.d("MyApp", "W onTouchEvent");
	}

	

}
