package licence;

import android.content.Context;
import android.util.Log;

/***
 * Stand-in for the seller's licence service, which can't be had here.
 * It always refuses: no wallpaper id is licensed.
 */
public class LicenceService {

	/*** ライセンス確認 (always refused) */
	public static boolean check(Context context, String szid) {
		Log.d("MyApp","L check " + szid + ": refused");
		return false;
	}
}
