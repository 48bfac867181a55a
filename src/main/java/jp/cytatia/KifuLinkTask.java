/*
 * Sends the current game record as KIF text to the server and copies the returned link to the
 * clipboard. The text is captured in the constructor on the UI thread, so the background step only
 * posts a ready string.
 */
package jp.cytatia;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

//--------------------------------------------------
//	棋譜をサーバーに登録して、返された棋譜リンクをクリップボードにコピーする
//--------------------------------------------------
public class KifuLinkTask extends AsyncTask<Long, Void, String> {
	private Activity activity;
	private String kif;

	public KifuLinkTask(Activity activity) {
		this.activity = activity;
		// The cast requires the activity to be a CytaTia.
		this.kif = ((CytaTia)activity).ken1view.kihu.getKIFString(0);
	}

	@Override
	protected String doInBackground(Long... params) {
		return TumeShogiTask.http(CytaTia.KIFULINK_REGIST_URL, kif);
	}

	@Override
	protected void onPostExecute(String link) {
		// A null or blank reply counts as failure. Otherwise the trimmed link is both copied and
		// shown.
		if (link == null || link.trim().length() == 0) {
			Toast.makeText(activity, "棋譜リンクの作成に失敗しました。" + TumeShogiTask.MSG_CONNECT, Toast.LENGTH_LONG).show();
			return;
		}
		ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("kifulink", link.trim()));
		Toast.makeText(activity, "棋譜リンクをコピーしました\n" + link.trim(), Toast.LENGTH_LONG).show();
	}
}
