/*
 * Gets problem or list text off the UI thread and dispatches on it in onPostExecute. Mode 1 parses
 * and saves the list, then opens the selection dialog. Modes 0 and 2 load the position, step back
 * one move, make that position the start with a human as sente against COM at the given level, and
 * start the game.
 */
package jp.cytatia;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

//--------------------------------------------------
//	勝ち切れ将棋の問題取得タスク
//	mode 0: デイリー問題をサーバーから取得して開始
//	mode 1: 問題リストをサーバーから取得・保存して問題選択ダイアログを表示
//	mode 2: 過去問(context.katiold)から問題を開始
//--------------------------------------------------
public class KatikireShogiTask extends AsyncTask<Long, Void, String> {
	private CytaTia context;
	private int mode;
	private String qname;
	private int level;

	public KatikireShogiTask(CytaTia context, int mode, String qname, int level) {
		this.context = context;
		this.mode = mode;
		this.qname = qname;
		this.level = level;
	}

	@Override
	protected void onPreExecute() {
		context.setProgressBarVisiblity(View.VISIBLE);
	}

	@Override
	protected String doInBackground(Long... params) {
		if (mode == 1) return TumeShogiTask.http(TumeShogiTask.KATI_LIST_URL, null);
		if (mode == 0) return TumeShogiTask.http(TumeShogiTask.KATI_PROBLEM_URL + TumeShogiTask.encode(qname), null);
		// Any mode other than 0 and 1 reads from the local katiold, without the network.
		return context.katiold.getProblem(qname);
	}

	@Override
	protected void onPostExecute(String text) {
		if (context.ken1view == null) return; // 終了済み
		context.setProgressBarVisiblity(View.GONE);
		if (text == null) {
			// With mode 2 a null means the local read failed. With the other modes it means the
			// connection failed.
			Toast.makeText(context, mode == 2 ? TumeShogiTask.MSG_READ : TumeShogiTask.MSG_CONNECT, Toast.LENGTH_LONG).show();
			return;
		}
		if (mode == 1) {
			// 問題リストを保存して問題選択ダイアログを表示
			KatikireProblemJSON list = null;
			try {
				list = KatikireProblemJSON.fromJSON(text);
			} catch (Exception e) { }
			if (list == null) {
				Toast.makeText(context, TumeShogiTask.MSG_READ, Toast.LENGTH_LONG).show();
				return;
			}
			list.saveFile(context);
			context.katilist = list;
			KatikireDialog2 katikireDialog = new KatikireDialog2(context);
			katikireDialog.setInverseBackgroundForced(false);
			katikireDialog.show();
			return;
		}
		CytaTiaView view = context.ken1view;
		// 問題作成できるか試す
		if (!view.kihu.ReadKatikireShogi(qname, new StringBuffer(text))) {
			Toast.makeText(context, TumeShogiTask.MSG_READ, Toast.LENGTH_LONG).show();
			return;
		}
		// 一手戻した局面を開始局面にする
		view.kihu.Prev();
		// Copies are taken so BannSyoki(0) cannot change the saved position before copyBoard puts
		// it back.
		int[] tmpBoard  = view.bann.bann.clone();
		int[] motidata0 = view.bann.motidata[0].clone();
		int[] motidata1 = view.bann.motidata[1].clone();
		view.bann.BannSyoki(0);
		view.bann.copyBoard(tmpBoard, motidata0, motidata1);
		// The kihu is reset after the copy, so the game starts with no moves from this position.
		// player[0] is human and player[1] is the COM level.
		view.kihu.Reset();
		view.kihu.player[0] = 0;
		view.kihu.player[1] = level;
		view.kihu.init_teban = 1;
		view.kihu.teban = view.kihu.init_teban;
		view.kihu.isrev = 1;
		view.kihu.teai = 0;
		view.fetch.qname = qname;
		view.isresume = false;
		// 探索データベースリセット
		view.search.jiki.Reset();
		view.startKatikireShogi(text, level);
	}
}
