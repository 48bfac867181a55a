/*
 * Runs a COM search on a background thread, with the mode taken from the first execute argument.
 * doInBackground reads the search, kihu and board shared through ken1view, and onPostExecute
 * applies the chosen move on the UI thread. The constructor registers the task with the view and
 * clears stopflag before execution starts, so a stop requested before the search begins still
 * takes effect.
 */
package jp.cytatia;

import android.os.AsyncTask;
import android.widget.Toast;

import jp.cytatia.search.BannData;
import jp.cytatia.search.KihuList;
import jp.cytatia.search.Search;

//--------------------------------------------------
//	COMの思考 (バックグラウンドで探索し、結果を画面に反映)
//	0: 対局・勝ち切れのCOMの指し手  1: 詰将棋の受け方の応手
//	2: ヒント(おすすめ手を矢印で表示)  4: 解答モードの次の一手(矢印で表示、次へで指す)
//--------------------------------------------------
public class ComSearchTask extends AsyncTask<Long, Void, Integer> {
	// 詰将棋で読む手数の上限 (問題の初手から数える)
	private static final int TUME_DEPTH = 11;
	// 通常対局のヒントの強さ
	private static final int HINT_LEVEL = 4;

	private CytaTia context;
	private int mode;
	private int teban;
	private boolean tumeResult = true;

	public ComSearchTask(CytaTia context) {
		this.context = context;
		// 中断時に resetInstance から止められるようにする
		context.ken1view.comtask = this;
		// 前の探索を止めた印を消す (探索を始める前に止められても効くように)
		context.ken1view.search.stopflag = false;
	}

	@Override
	protected Integer doInBackground(Long... params) {
		mode = params[0].intValue();
		CytaTiaView view = context.ken1view;
		Search search = view.search;
		KihuList kihu = view.kihu;
		teban = kihu.teban;
		// Remaining depth is TUME_DEPTH minus the moves already played, but never below 3. For
		// example, nowtesuu 4 gives 7, and nowtesuu 10 gives 1, which is raised to 3.
		int rest = Math.max(TUME_DEPTH - kihu.nowtesuu, 3);
		switch (mode) {
		case 0:
			if (view.jhash != null) {
				// Checks the opening book first. A hit is the move as a decimal string, and it
				// skips the search entirely.
				String book = view.jhash.get(ComSearchTaskDeflate.bookKey(view.bann, teban));
				if (book != null) return Integer.valueOf(book);
			}
			return search.Think(teban, kihu.player[BannData.POS(teban)]);
		case 1:
			// Defence searches one ply less than the depth left.
			int te = search.TumeDefence(teban, rest - 1);
			tumeResult = search.tumeResult;
			return te;
		case 2:
			if (view.fetch.tumeflag) return search.TumeSolve(teban, rest);
			return search.Think(teban, HINT_LEVEL);
		// Covers mode 4 and any other value. Sente (teban 1) solves the mate, and the other side
		// searches for a defence.
		default:
			if (teban == 1) return search.TumeSolve(teban, rest);
			te = search.TumeDefence(teban, rest - 1);
			tumeResult = search.tumeResult;
			return te;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		CytaTiaView view = context.ken1view;
		int te = result.intValue();
		// Modes 0 and 1 play the move on the board. The other modes only draw it as an arrow.
		if (mode == 0 || mode == 1) {
			// 指し手をアニメーションで指す (終了後 Proceed / ProceedTume)
			view.fetch.tume_result = tumeResult;
			view.fetch.te = te;
			view.animationStart();
			return;
		}
		if (mode == 4) {
			context.grid.answerTe = te;
			view.fetch.tume_result = tumeResult;
		}
		view.setArrowTe(teban, te);
		view.fetch.status = 1;
		// A result of 0 means no move was found. The message depends on whether the side to move
		// is already mated.
		if (te == 0) {
			String msg = view.bann.IsTumi(teban) ? "本局面で詰みです。" : "もう詰まないようです";
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		view.invalidateSurface();
	}
}
