// Stand-in for the ad layer (ad networks are not rebuilt here): it keeps what the app hands it
// and shows nothing. The banner, full-screen and end-game ads extend it.
package jp.cytatia.ad;

import android.app.Activity;

public class AdCommon {
	protected final Activity activity;
	protected String adInfo = "";
	protected boolean shown = false;

	public AdCommon(Activity activity) {
		this.activity = activity;
	}
	public static void initAd(Activity activity, String appId, String option) {
	}
	public void setAdInfo(String json) {
		adInfo = json;
	}
	public void addAdInfo(String name, boolean test) {
		adInfo = name;
	}
	public void make() {
	}
	public void show() {
		shown = true;
	}
	public void hide() {
		shown = false;
	}
	public void release() {
		shown = false;
	}
}
