/*
 * Shows one centered white status line for the reward video: loading, load error, or the coin
 * count after viewing. Each state method replaces the text and makes the line visible, and
 * invisibleControl hides it. The constructor with a Context and an AttributeSet is the one used
 * when the view is inflated from XML.
 */
package jp.cytatia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.cytatia.ad.RewardVideo;

//--------------------------------------------------
//	動画リワード広告の状態表示(読み込み中・エラー・獲得後のコイン枚数)
//--------------------------------------------------
public class RewordInfoLayout extends LinearLayout {
	private TextView message;

	public RewordInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		message = new TextView(context);
		message.setTextColor(0xFFFFFFFF);
		message.setTextSize(16.0f);
		message.setGravity(Gravity.CENTER);
		message.setPadding(10, 10, 10, 10);
		addView(message);
	}

	private void showMessage(String text) {
		message.setText(text);
		message.setVisibility(VISIBLE);
	}

	public void startLoadingVideo() {
		showMessage("動画を読み込んでいます…");
	}

	public void invisibleControl() {
		message.setVisibility(GONE);
	}

	public void errorLoadingVideo(int type) {
		// Only ERROR_NO_AD gets the try-later text; every other error type is reported as a
		// connection problem.
		if (type == RewardVideo.ERROR_NO_AD) {
			showMessage("現在視聴できる動画がありません。時間をおいてお試しください");
		} else {
			showMessage("動画の読み込みに失敗しました。通信環境を確認してください");
		}
	}

	public void completeVideo() {
		// getContext() must be a CytaTia, since it is cast here to read the coin string.
		showMessage("プレイ用コイン ×" + ((CytaTia)getContext()).coin.getCoinString());
	}
}
