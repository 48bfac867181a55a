// Stand-in for the full-screen (interstitial) ad (ad networks are not rebuilt here): shows nothing.
package jp.cytatia.ad;

import android.app.Activity;

public class AdFullScreen extends AdCommon {
	public AdFullScreen(Activity activity) {
		super(activity);
	}
}
