/*
 * Draws the buttons under the board as a GridView whose labels depend on mode (2 in game, 3 for
 * record playback) and on flags in ken1view.fetch, and maps taps to actions on the CytaTia
 * activity and its view. updateView rebuilds the labels and the parallel ids list together, so a
 * tap's position indexes ids to find its button. Playback buttons go through step or moveTo, which
 * check canStep, move the KihuList cursor and redraw in showPosition. A long press on 前 or 次
 * repeats step on a Handler every REPEAT_MS until an end of the record is reached or onTouch sees
 * the finger lift.
 */
package jp.cytatia;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.cytatia.search.BannData;
import jp.cytatia.search.Fetch;
import jp.cytatia.search.KihuList;

//--------------------------------------------------
//	盤の下のボタン
//	2: 対局中のボタン (config.under_menu の時、オプションメニューと同じ項目)
//	3: 棋譜再生のボタン (長押しの 前・次 は離すまで連続で進める)
//--------------------------------------------------
public class MenuGridView extends GridView
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener {
	/**
	 * In-game button ids are all below B_FIRST, and onItemClick uses that split to apply the
	 * status check only to them.
	 */
	private static final int B_MATTA = 1, B_HINT = 2, B_COMSIJI = 3, B_KATIBBS = 4, B_RESIGN = 5, B_GIVEUP = 6;
	private static final int B_FIRST = 10, B_PREV = 11, B_NEXT = 12, B_LAST = 13, B_ANSWER = 14,
			B_RESTART = 15, B_EDIT = 16, B_SAVE = 17, B_KIFULINK = 18, B_BACK = 19;
	private static final int REPEAT_MS = 150;

	private CytaTia context;
	private int mode = 0;
	/**
	 * ids.get(i) is the action for grid position i; add appends to it and to the label list in the
	 * same call, so the two never drift apart.
	 */
	private List<Integer> ids = new ArrayList<Integer>();
	/**
	 * The button being repeated by the long-press loop; 0 stops the loop at its next run.
	 */
	private int repeatId = 0;
	private Handler handler = new Handler();
	// 解答モードで次へが指す手 (ComSearchTask 4 が求める)
	public int answerTe = 0;

	public MenuGridView(CytaTia context) {
		super(context);
		this.context = context;
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Overloads GridView.setAdapter with an int: it only stores the mode, and updateView installs
	 * the real ArrayAdapter.
	 */
	public void setAdapter(int mode) {
		this.mode = mode;
		updateView();
	}

	// 今の状態に合うボタンを並べ直す
	public void updateView() {
		Fetch fetch = context.ken1view.fetch;
		List<String> labels = new ArrayList<String>();
		ids.clear();
		if (mode == 2) {
			if (fetch.tumerateflag) {
				// In challenge mode the undo button disappears once mattaremaining reaches 0; any
				// other value, including a negative one, keeps it.
				if (fetch.mattaremaining != 0) add(labels, B_MATTA, context.ken1view.getMattaMenuString());
				add(labels, B_GIVEUP, "ギブアップ");
			} else {
				add(labels, B_MATTA, "待った");
				if (fetch.tumeflag) {
					add(labels, B_HINT, "ヒント");
				} else if (!fetch.taisenflag) {
					add(labels, B_COMSIJI, "COM指示");
				}
				if (fetch.katikireflag) add(labels, B_KATIBBS, "掲示板");
				add(labels, B_RESIGN, "再生モード");
			}
		} else if (mode == 3) {
			add(labels, B_FIRST, "最初");
			add(labels, B_PREV, "前");
			add(labels, B_NEXT, "次");
			add(labels, B_LAST, "最後");
			if (fetch.ansflag) {
				add(labels, B_ANSWER, "次へ");
			} else {
				add(labels, B_RESTART, "再開");
				add(labels, B_EDIT, "編集");
			}
			if (CytaTia.bUseKIFLoad) add(labels, B_SAVE, "保存");
			if (fetch.katikireflag) add(labels, B_KIFULINK, "棋譜リンク");
			add(labels, B_BACK, "戻る");
		}
		// Playback always uses 4 columns, so its 6 to 9 buttons wrap onto two or three rows. In
		// game, every button sits on one row, with a floor of one column for an empty list.
		setNumColumns(mode == 3 ? 4 : Math.max(labels.size(), 1));
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row view from the base adapter gets white, centered text.
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setTextColor(Color.WHITE);
				v.setGravity(Gravity.CENTER);
				return v;
			}
		});
	}

	private void add(List<String> labels, int id, String label) {
		ids.add(id);
		labels.add(label);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// All taps are ignored while the result layer is visible.
		if (context.layout_result.getVisibility() == View.VISIBLE) return;
		int b = ids.get(position);
		Fetch fetch = context.ken1view.fetch;
		if (b < B_FIRST) {
			// 対局中のボタンはメニューと同じく指し手待ちの時だけ
			if (fetch.status != 1) return;
			switch (b) {
			case B_MATTA: Matta(); break;
			case B_HINT: context.ken1view.Hint(2); break;
			case B_COMSIJI: context.ken1view.ComIndicate(); break;
			case B_KATIBBS: context.onKatiBBSProc(); break;
			case B_RESIGN: context.confirmResign(); break;
			case B_GIVEUP: GiveUp(); break;
			}
			return;
		}
		switch (b) {
		case B_ANSWER:
			// answerTe is cleared before the animation, so a second tap does nothing until a new
			// answer has been stored.
			if (fetch.status == 1 && answerTe != 0) {
				// 解答の次の一手を指す (アニメーション後 ProceedTume)
				fetch.te = answerTe;
				answerTe = 0;
				context.ken1view.graReset();
				context.ken1view.animationStart();
			}
			break;
		case B_RESTART: context.confirmRestart(); break;
		case B_EDIT: context.confirmEdit(); break;
		case B_SAVE: context.layout_result.displayKIFSaveDialog(); break;
		case B_KIFULINK: context.onKifuLinkProc(); break;
		case B_BACK: context.confirmBackToMain(); break;
		// The remaining ids here are B_FIRST to B_LAST, which move the record cursor.
		default: step(b); break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int b = ids.get(position);
		// Only 前 and 次 start the repeat; returning true consumes the long press for them.
		if (b != B_PREV && b != B_NEXT) return false;
		repeatId = b;
		// The first step runs at once through post, and each later one is scheduled by the
		// Runnable itself.
		handler.post(repeat);
		return true;
	}

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			if (repeatId == 0) return;
			step(repeatId);
			KihuList kihu = context.ken1view.kihu;
			// The loop stops at either end of the record. For example, with maxtesuu 30, once a
			// step leaves nowtesuu at 30 nothing more is scheduled. If canStep refuses, the
			// position does not change and the loop keeps polling.
			if (kihu.nowtesuu <= 0 || kihu.nowtesuu >= kihu.maxtesuu) {
				repeatId = 0;
			} else {
				handler.postDelayed(this, REPEAT_MS);
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 指を離したら連続再生を止める
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Returning false leaves the event to the grid's own click and long-click handling.
			repeatId = 0;
		}
		return false;
	}

	// 棋譜を1手(または最初・最後まで)動かす
	private void step(int b) {
		// This does nothing while canStep refuses, so a press during thinking or animation leaves
		// the record where it is.
		if (!canStep()) return;
		KihuList kihu = context.ken1view.kihu;
		switch (b) {
		case B_FIRST: kihu.First(); break;
		case B_PREV: kihu.Prev(); break;
		case B_NEXT: kihu.Next(); break;
		case B_LAST: kihu.Last(); break;
		}
		showPosition();
	}

	// 手数 n の局面を表示 (棋譜一覧から)
	public void moveTo(int n) {
		if (!canStep()) return;
		KihuList kihu = context.ken1view.kihu;
		// n is clamped to 0..maxtesuu, then the cursor walks one move at a time, and only one of
		// the two loops runs. For example, going from 10 to 7 calls Prev three times, and the
		// second loop then starts at 7 and does nothing.
		n = Math.max(0, Math.min(n, kihu.maxtesuu));
		for (int i = kihu.nowtesuu; i > n; i--) kihu.Prev();
		for (int i = kihu.nowtesuu; i < n; i++) kihu.Next();
		showPosition();
	}

	// 棋譜再生・検討・解答で盤面を動かしてよいか (思考中・アニメーション中・成り確認中は不可)
	private boolean canStep() {
		Fetch fetch = context.ken1view.fetch;
		// Statuses 1, 2 and 7 allow moving; status 6 allows it only while fetch.count is negative.
		return fetch.status == 7 || fetch.status == 1 || fetch.status == 2 || (fetch.status == 6 && fetch.count < 0);
	}

	private void showPosition() {
		CytaTiaView view = context.ken1view;
		view.graReset();
		view.setBannBuffer();
		view.invalidateSurface();
		// The record list gets the index nowtesuu - 1, so move 1 is row 0 and the starting
		// position gives -1.
		context.layout_kihu.refreshView(view.kihu.nowtesuu - 1);
		if (view.fetch.ansflag) {
			// 解答モード: この局面の次の一手を求め直す
			answerTe = 0;
			// In answer mode, status 5 is set while ComSearchTask with argument 4 searches this
			// position. answerTe was cleared just before, so the answer button stays inert until a
			// result arrives.
			view.fetch.status = 5;
			new ComSearchTask(context).execute(4L);
		} else if (view.fetch.analyzeflag) {
			view.fetch.status = 1;
		}
	}

	// 待った: COM相手は2手、人間同士・検討は1手戻す。チャレンジは残り回数を減らす
	public void Matta() {
		CytaTiaView view = context.ken1view;
		Fetch fetch = view.fetch;
		KihuList kihu = view.kihu;
		// n is 1 when taisenflag or analyzeflag is set or when kihu.player at RPOS(teban) is 0;
		// otherwise n is 2. With fewer than n moves played, for example a single move when n is 2,
		// the button does nothing.
		int n = (fetch.taisenflag || fetch.analyzeflag || kihu.player[BannData.RPOS(kihu.teban)] == 0) ? 1 : 2;
		if (kihu.nowtesuu < n) return;
		// The remaining count is decremented only while it is positive, so a negative count is
		// left unchanged.
		if (fetch.tumerateflag && fetch.mattaremaining > 0) fetch.mattaremaining--;
		kihu.Matta(n);
		view.graReset();
		view.setBannBuffer();
		view.invalidateSurface();
		// Status returns to 1 so the buttons accept input again, and the grid is rebuilt because
		// the challenge undo label and count may have changed.
		fetch.status = 1;
		updateView();
	}

	// ギブアップ (チャレンジ): 不正解にする
	public void GiveUp() {
		context.ken1view.TumeRateFailureProc();
	}
}
