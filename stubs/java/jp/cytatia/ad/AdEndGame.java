// Stand-in for the end-of-game rectangle ad (ad networks are not rebuilt here): shows nothing.
package jp.cytatia.ad;

import android.app.Activity;

public class AdEndGame extends AdCommon {
	public AdEndGame(Activity activity) {
		super(activity);
	}
}
