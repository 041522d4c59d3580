/*
 * Shows the app's settings screen, backed by the "K2Hprefs" shared preferences, and lets the user
 * pick a gallery image that is shrunk, turned to portrait and saved as a private JPEG. onCreate
 * loads the preference layout and wires a browser link. When frame_flag is set, it also enables
 * the image entry only while key_frame is "ON". The change listener repeats that check, and it is
 * registered only between onResume and onPause. A picked image comes back through
 * onActivityResult, which shows a spinner and decodes and saves the image on a worker thread, then
 * messages imgHandler to close the dialog and finish the activity.
 */
package jp.misarel.android.k2h;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;

import jp.misarel.android.ko574a.R;

/***
 * アプリ個別の設定を行う
 */
public class Preferences extends PreferenceActivity {

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the image picker's reply.
	 */
	final int REQUEST_PICK_IMAGE = 99;
	
	/**
	 * Created in onActivityResult and dismissed by imgHandler; the worker thread never touches it
	 * directly, only through the handler message.
	 */
	protected ProgressDialog progressDialog;
	
	private SharedPreferences.OnSharedPreferenceChangeListener listener	=  new SharedPreferences.OnSharedPreferenceChangeListener() {
	    /*** 設定変更リスナー */
	    @Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	        Log.d("MyApp","P onSharedPreferenceChanged");
			// Repeats the check from onCreate so the image entry follows key_frame as it changes;
			// when frame_flag is false the listener changes nothing.
			if(prefs.getBoolean("frame_flag", false)){
				ListPreference prefFrame	= (ListPreference)findPreference("key_frame");
				PreferenceScreen nextImg = (PreferenceScreen)findPreference("preferenceKey_image");
				if(prefs.getString("key_frame","OFF").equals("ON")){
	        		prefFrame.setSummary("ON");
	        		nextImg.setSelectable(true);
	        		nextImg.setEnabled(true);
	        	}else{
	        		prefFrame.setSummary("OFF");
	        		nextImg.setSelectable(false);
	        		nextImg.setEnabled(false);
	        	}
			}
	    }
	};

	/*** 画像登録後 設定画面を閉じる処理 */
	private Handler imgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is built in a field initializer on the main thread, so this runs on the
			// UI thread even though the worker thread sends the message; it fires after success
			// and failure alike, so the activity always closes.
			progressDialog.dismiss();
			finish();
		}
	};
	
	
	
    /***
     * クラス生成時処理
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("MyApp","P onCreate");
		super.onCreate(savedInstanceState);  
        // Must come before addPreferencesFromResource so the XML preferences read and write the
        // same "K2Hprefs" file that this class opens with getSharedPreferences.
        getPreferenceManager().setSharedPreferencesName("K2Hprefs");
        addPreferencesFromResource(R.xml.preferences);
        
        //web access
        PreferenceScreen nextWeb	= (PreferenceScreen)findPreference("preferenceKey_web");
        nextWeb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		String str_url = "http://www.wallpaper-site.example/";
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str_url));
        		startActivity(intent);
        		return true;
            }
        });
        
        SharedPreferences prefs = getSharedPreferences("K2Hprefs", MODE_PRIVATE);
		// With frame_flag false the image entry keeps its XML state and gets no click listener, so
		// the picker cannot be opened from here.
		if(prefs.getBoolean("frame_flag", false)){
	        //img select
	        ListPreference prefFrame	= (ListPreference)findPreference("key_frame");
	        PreferenceScreen nextImg	= (PreferenceScreen)findPreference("preferenceKey_image");
	        if(prefs.getString("key_frame","OFF").equals("ON")){
	        	prefFrame.setSummary("ON");
	        	nextImg.setSelectable(true);
	        	nextImg.setEnabled(true);
	        }else{
	        	prefFrame.setSummary("OFF");
	        	nextImg.setSelectable(false);
	        	nextImg.setEnabled(false);
	        }
			
	        nextImg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	        	@Override
	        	public boolean onPreferenceClick(Preference preference) {
	               Intent intent = new Intent(Intent.ACTION_PICK);
	               intent.setType("image/*");
	               startActivityForResult(intent, REQUEST_PICK_IMAGE);
	               return true;
	            }
	        });
			
		}

	}
	
	/***
	 * 画面表示時処理
	 */
	@Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the listener only updates preferences while
        // this screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

	/*** 画面終了時処理 */
	@Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

	/*** 他アプリからの戻り値処理 */ 
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MyApp","P onActivityResult");

        // Only this request code with a non-null Intent proceeds; resultCode is not examined.
        if (requestCode == REQUEST_PICK_IMAGE && data != null) {
        	// 準備中画面表示
            progressDialog	= new ProgressDialog(this);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Set of image");
            progressDialog.setIndeterminate( false );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            // Shown before the worker starts; imgHandler dismisses it when the worker finishes.
            progressDialog.show();
            //選択画像の縮小と保存をスレッドで行う
            new Thread( new Runnable() {
                public void run() {
            		Uri photoUri = data.getData();
            		ContentResolver conReslv = getContentResolver();
            		if (photoUri != null) {
            			try {
            				SharedPreferences preference = getSharedPreferences("K2Hprefs", MODE_PRIVATE);
            				// Target width in pixels; 320 when canvas_xs has never been stored.
            				int w = preference.getInt("canvas_xs", 320);
            				// Decoded at a fraction whose short side is still at least w, so that a
            				// camera photo does not run out of memory.
            				BitmapFactory.Options opts = new BitmapFactory.Options();
            				// The first pass fills only outWidth/outHeight without allocating
            				// pixels; the stream is then reopened because the first one has been
            				// consumed.
            				opts.inJustDecodeBounds = true;
            				InputStream in = conReslv.openInputStream(photoUri);
            				BitmapFactory.decodeStream(in, null, opts);
            				in.close();
            				// Example: a 3264x2448 photo with w=320 gives 2448/320 = 7 by integer
            				// division; a picture whose short side is below w gives 0, which is
            				// clamped to 1.
            				opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / w);
            				opts.inJustDecodeBounds = false;
            				in = conReslv.openInputStream(photoUri);
            				Bitmap bitmap	= BitmapFactory.decodeStream(in, null, opts);
            				in.close();
            				//横画面の画像は回転
            				if(bitmap.getHeight() < bitmap.getWidth()){
	            				Matrix matrix = new Matrix();
	            				matrix.postRotate(90.0f);
	            				int bmp_w = bitmap.getWidth();
	            				int bmp_h = bitmap.getHeight();
	            				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmp_w, bmp_h, matrix, true);
            				}
            				// The height keeps the aspect ratio. For example, a 1600x1200 picture
            				// rotates to 1200x1600 (or the fraction decoded), and with w=320 this
            				// gives h = 1600*320/1200 = 426, truncated by integer division.
            				int h = bitmap.getHeight()*w/bitmap.getWidth();
            				// Width is forced to w; the last argument turns off filtering while
            				// scaling.
            				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
            				Log.d("MyApp","P onActivityResult w="+w+"/h="+h);
            				// Overwrites any earlier pick in the app's private files; quality 100
            				// is the highest JPEG setting.
            				FileOutputStream out = openFileOutput("imgfrm.jpg", MODE_PRIVATE);
            				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            				out.close();
            				
            				SharedPreferences.Editor editor = preference.edit();
            				// commit writes synchronously, which blocks only this worker thread,
            				// not the UI.
            				editor.putBoolean("select_pict_flg", true);
            				editor.commit();

            				// Reached only when every step above succeeded; on an exception no
            				// result is set here.
            				setResult(Activity.RESULT_OK);
            			}
            			catch (Exception e) {
            				// String.valueOf turns a null exception message into the text "null".
            				Log.e("MyApp", String.valueOf(e.getMessage()));
            				e.printStackTrace();
            			}
            		}

            		// 終了処理
                	imgHandler.sendEmptyMessage(0);
                }
            }).start();
        }
	}
	

}
