/*
 * Dialog that chooses both players and the handicap, then starts a game. The constructor builds
 * three spinners and preselects them from the last game's kihu. The item listener keeps at least
 * one side human, and Start converts the chosen names to levels and calls startGame. startGame
 * resets the board, the kihu and the search table, seats the players, flips the board when needed
 * and resumes play.
 */
package jp.cytatia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.cytatia.search.KihuList;

//--------------------------------------------------
//	新規対局ダイアログ (先手・後手の対局者と手合割)
//--------------------------------------------------
public class GameDialog extends AlertDialog implements AdapterView.OnItemSelectedListener {
	// BannSyoki の手合割 0..6 の順
	public static final String[] TEAI = { "平手", "香落ち", "角落ち", "飛車落ち", "二枚落ち", "四枚落ち", "六枚落ち" };

	private CytaTia context;
	private Spinner spinner1 = null;
	private Spinner spinner2 = null;
	private Spinner spinnerTeai = null;

	public GameDialog(CytaTia context) {
		super(context);
		this.context = context;
		KihuList kihu = context.ken1view.kihu;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 10, 20, 10);

		String[] names = { KihuList.NAME_PLAYER_MAN, KihuList.NAME_COMPUTER_EASY,
				KihuList.NAME_COMPUTER_LV0, KihuList.NAME_COMPUTER_LV1, KihuList.NAME_COMPUTER_LV2,
				KihuList.NAME_COMPUTER_LV3, KihuList.NAME_COMPUTER_LV4, KihuList.NAME_COMPUTER_LV5 };
		spinner1 = addSpinner(layout, "先手：", names);
		spinner2 = addSpinner(layout, "後手：", names);
		spinnerTeai = addSpinner(layout, "手合割：", TEAI);

		// 前回の対局者を初期値にする (ResultLayout の再開と同じ並び)。両者人間なら後手をCOMにする
		int p1 = kihu.init_teban == 1 ? kihu.player[0] : kihu.player[1];
		int p2 = kihu.init_teban == 1 ? kihu.player[1] : kihu.player[0];
		if (p1 == 0 && p2 == 0) p2 = 1;
		setSpinnerSelection(spinner1, KihuList.getPlayerNameFromValue(p1));
		setSpinnerSelection(spinner2, KihuList.getPlayerNameFromValue(p2));
		// An out-of-range teai leaves the first entry, 平手, selected.
		if (kihu.teai >= 0 && kihu.teai < TEAI.length) spinnerTeai.setSelection(kihu.teai);
		spinner1.setOnItemSelectedListener(this);
		spinner2.setOnItemSelectedListener(this);

		setTitle("対局");
		setView(layout);
		setButton(BUTTON_POSITIVE, "開始", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startGame(GameDialog.this.context,
						KihuList.getComputerLevelFromString((String) spinner1.getSelectedItem()),
						KihuList.getComputerLevelFromString((String) spinner2.getSelectedItem()),
						spinnerTeai.getSelectedItemPosition());
			}
		});
		// A null listener means the button only dismisses the dialog.
		setButton(BUTTON_NEGATIVE, "キャンセル", (DialogInterface.OnClickListener) null);
	}

	// ラベルと Spinner の1段を追加
	static Spinner addSpinner(LinearLayout layout, String label, String[] items) {
		LinearLayout row = new LinearLayout(layout.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView text = new TextView(layout.getContext());
		text.setText(label);
		row.addView(text);
		Spinner spinner = new Spinner(layout.getContext());
		// Zero width with weight 1 lets the spinner fill the row after the label.
		spinner.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(layout.getContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		row.addView(spinner);
		layout.addView(row);
		return spinner;
	}

	// 先手(先に指す側) sente・後手 gote・手合割 teai で新しい対局を始める。人間は常に下側
	static void startGame(CytaTia context, int sente, int gote, int teai) {
		CytaTiaView view = context.ken1view;
		KihuList kihu = view.kihu;
		view.bann.BannSyoki(teai);
		kihu.Reset();
		view.search.jiki.Reset();
		kihu.teai = teai;
		// 駒落ちは上手(上側、駒を落とした側)が先に指す
		kihu.init_teban = teai == 0 ? 1 : -1;
		kihu.teban = kihu.init_teban;
		kihu.isrev = 1;
		if (kihu.init_teban == 1) {
			kihu.player[0] = sente;
			kihu.player[1] = gote;
		} else {
			kihu.player[0] = gote;
			kihu.player[1] = sente;
		}
		// Runs after the board, turn and players are set, so the starting position it records
		// belongs to this game.
		kihu.setInitBoard();
		// CytaTia.restartGame と同じ条件で盤を反転し、人間を下側にする
		if ((kihu.init_teban == -1 && kihu.player[1] == 0) || (kihu.init_teban == 1 && kihu.player[0] != 0)) {
			kihu.ReverseKihu();
		}
		view.resumeGame(null);
		Toast.makeText(context, "お願いします", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// 片方がCOMならもう片方は人間
		if (spinner1 == parent && !KihuList.NAME_PLAYER_MAN.equals(spinner1.getSelectedItem())) {
			// The forced value is human, so the callback it may trigger on the other spinner
			// changes nothing, and the two spinners cannot loop.
			setSpinnerSelection(spinner2, KihuList.NAME_PLAYER_MAN);
		}
		if (spinner2 == parent && !KihuList.NAME_PLAYER_MAN.equals(spinner2.getSelectedItem())) {
			setSpinnerSelection(spinner1, KihuList.NAME_PLAYER_MAN);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private static void setSpinnerSelection(Spinner sp, String str) {
		// If no item equals str, the selection stays unchanged.
		for (int i = 0; i < sp.getAdapter().getCount(); i++) {
			if (sp.getAdapter().getItem(i).equals(str)) {
				sp.setSelection(i);
				return;
			}
		}
	}
}
