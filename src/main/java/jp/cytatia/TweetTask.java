/*
 * Captures the current game as KIF text when constructed and posts it in the background to the
 * registration URL through TumeShogiTask.http. On the UI thread it then builds a share intent
 * whose text joins the app name with the view URL and the returned key. A null or blank key shows
 * an error toast and shares nothing; if no app accepts the share intent, the exception is caught
 * and a toast is shown instead.
 */
package jp.cytatia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

//--------------------------------------------------
//	棋譜をサーバーに登録して、棋譜リンク入りのツイート用テキストを送る
//--------------------------------------------------
public class TweetTask extends AsyncTask<Long, Void, String> {
	private Activity activity;
	private String kif;

	public TweetTask(Activity activity) {
		this.activity = activity;
		// The record is read on the constructing thread, so doInBackground only sends text that is
		// already captured; the activity must be a CytaTia.
		this.kif = ((CytaTia)activity).ken1view.kihu.getKIFString(0);
	}

	@Override
	protected String doInBackground(Long... params) {
		return TumeShogiTask.http(CytaTia.TWEET_REGIST_URL, kif);
	}

	@Override
	protected void onPostExecute(String key) {
		if (key == null || key.trim().length() == 0) {
			Toast.makeText(activity, "棋譜の登録に失敗しました。" + TumeShogiTask.MSG_CONNECT, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + "の棋譜 "
				+ TumeShogiTask.serverUrl(CytaTia.TWEET_VIEW_URL) + key.trim());
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity, "ツイートできるアプリが見つかりません", Toast.LENGTH_LONG).show();
		}
	}
}
