// Stand-in for the rewarded-video ad network (ad networks are not rebuilt here): it "loads" at once
// and "plays" by reporting completion through its listener. Loading succeeds unless a test has
// called failNextLoad(type): then the next load reports that error instead.
package jp.cytatia.ad;

public class RewardVideo {
	public static final int ERROR_NETWORK = 1;	// 通信エラー
	public static final int ERROR_NO_AD   = 2;	// 配信できる動画がない

	public interface Listener {
		void onLoaded();
		void onLoadFailed(int type);
		void onCompleted();
	}

	private static int nextError = 0;
	private Listener listener;
	private boolean loaded = false;

	public RewardVideo(Listener listener) {
		this.listener = listener;
	}
	public static void failNextLoad(int type) {
		nextError = type;
	}
	public void load() {
		if (listener == null) return;
		int error = nextError;
		nextError = 0;
		loaded = error == 0;
		if (loaded) listener.onLoaded();
		else listener.onLoadFailed(error);
	}
	public void show() {
		if (!loaded || listener == null) return;
		loaded = false;
		listener.onCompleted();
	}
	public void onStart() {
	}
	public void onResume() {
	}
	public void onPause() {
	}
	public void onStop() {
	}
	public void onDestroy() {
		listener = null;
		loaded = false;
	}
	public boolean onBackPressed() {
		return false;	// 動画画面を持たないので戻るキーは使わない
	}
}
