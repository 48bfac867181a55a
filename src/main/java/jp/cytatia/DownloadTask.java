/*
 * Downloads both the tsume and katikire problem lists in the background while the progress bar
 * shows. Only when both parse are they saved to files and placed on the activity. Otherwise a
 * failure toast appears and nothing is replaced.
 */
package jp.cytatia;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

//--------------------------------------------------
//	問題データのダウンロード(詰将棋・勝ち切れ将棋の問題リストを取り直して保存)
//--------------------------------------------------
public class DownloadTask extends AsyncTask<Long, Void, Boolean> {
	private CytaTia context;
	private AnswerDataJSON answer = null;
	private KatikireAnswerDataJSON k_answer = null;
	private TumeProblemJSON tumelist = null;
	private KatikireProblemJSON katilist = null;

	public DownloadTask(CytaTia context) {
		this.context = context;
	}

	public void setArgument(AnswerDataJSON answer, KatikireAnswerDataJSON k_answer) {
		this.answer = answer;
		this.k_answer = k_answer;
	}

	@Override
	protected void onPreExecute() {
		context.setProgressBarVisiblity(View.VISIBLE);
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		try {
			tumelist = TumeProblemJSON.fromJSON(TumeShogiTask.http(TumeShogiTask.TUME_LIST_URL, null));
			katilist = KatikireProblemJSON.fromJSON(TumeShogiTask.http(TumeShogiTask.KATI_LIST_URL, null));
		} catch (Exception e) {
			return false;
		}
		// If either list is null the result is false, so neither list is saved.
		return tumelist != null && katilist != null;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// A null ken1view means the activity has gone, so the task returns before touching any
		// views.
		if (context.ken1view == null) return; // 終了済み
		context.setProgressBarVisiblity(View.GONE);
		if (!ok) {
			Toast.makeText(context, "問題データのダウンロードに失敗しました", Toast.LENGTH_LONG).show();
			return;
		}
		// Saving happens here, after both downloads succeeded, so the two files always come from
		// the same download.
		tumelist.saveFile(context);
		katilist.saveFile(context);
		context.tumelist = tumelist;
		context.katilist = katilist;
		Toast.makeText(context, "問題データをダウンロードしました", Toast.LENGTH_SHORT).show();
	}
}
