// Stand-in for the banner ad (ad networks are not rebuilt here): shows nothing in its layout.
package jp.cytatia.ad;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdBannerWithLayout extends AdCommon {
	public AdBannerWithLayout(Activity activity) {
		super(activity);
	}
	public void make(LinearLayout layout) {
	}
	public void refresh(int interval) {
	}
}
