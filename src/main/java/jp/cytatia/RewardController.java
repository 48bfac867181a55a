/*
 * Wraps a RewardVideo ad and forwards the activity's lifecycle and back-key calls to it. Its load,
 * failure and completion callbacks become calls on layout_result. When
 * layout_result.ignoreRewardDelegate is set, only those screen updates are skipped; the coin grant
 * on completion still happens.
 */
package jp.cytatia;

import jp.cytatia.ad.RewardVideo;

//--------------------------------------------------
//	動画リワード広告の制御(視聴完了でプレイ用コインを付与)
//--------------------------------------------------
public class RewardController {
	public static final int REWARD_COIN_NUM = 10;	// 動画1本で獲得できるコイン

	private RewardVideo video;

	// layout(layout_result.reward)の表示は layout_result の各メソッドが行う
	public RewardController(final CytaTia context, RewordInfoLayout layout) {
		this.video = new RewardVideo(new RewardVideo.Listener() {
			public void onLoaded() {
				if (!context.layout_result.ignoreRewardDelegate) {
					context.layout_result.enableRewardPlayButton();
				}
			}
			public void onLoadFailed(int type) {
				if (!context.layout_result.ignoreRewardDelegate) {
					context.layout_result.errorLoardingRewardVideo(type);
				}
			}
			public void onCompleted() {
				// Coins are added before the flag check, so a finished video always pays out, even
				// when the result screen ignores callbacks.
				context.coin.addCoin(REWARD_COIN_NUM);
				if (!context.layout_result.ignoreRewardDelegate) {
					context.layout_result.completeRewardVideo();
				}
			}
		});
	}

	// 動画の読み込み
	public void cacheReward() {
		video.load();
	}

	// 動画の再生
	public void showReward() {
		video.show();
	}

	public void onStartProc() {
		video.onStart();
	}
	public void onResumeProc() {
		video.onResume();
	}
	public void onPauseProc() {
		video.onPause();
	}
	public void onStopProc() {
		video.onStop();
	}
	public void onDestroyProc() {
		video.onDestroy();
	}
	// 戻るキーを広告側で処理した場合はtrue
	public boolean onBackPressedProc() {
		// The ad's answer is passed straight back; true means the ad side has already handled the
		// back key.
		return video.onBackPressed();
	}
}
