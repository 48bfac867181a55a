/*
 * Asks only for the handicap before an offline two-player game. The spinner is built by
 * GameDialog.addSpinner from GameDialog.TEAI and preselects the current game's teai. 開始 passes the
 * chosen index to GameDialog.startGame with 0 for both of the other arguments.
 */
package jp.cytatia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.Spinner;

//--------------------------------------------------
//	オフライン対戦(人間同士)の新規対局ダイアログ (手合割のみ選ぶ)
//--------------------------------------------------
public class TaisenDialog extends AlertDialog {
	private Spinner spinnerTeai = null;

	public TaisenDialog(final CytaTia context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 10, 20, 10);
		spinnerTeai = GameDialog.addSpinner(layout, "手合割：", GameDialog.TEAI);
		int teai = context.ken1view.kihu.teai;
		// teai is applied only when it is a valid index; an out-of-range value leaves the spinner
		// on its first item.
		if (teai >= 0 && teai < GameDialog.TEAI.length) spinnerTeai.setSelection(teai);

		setTitle("オフライン対戦");
		setView(layout);
		setButton(BUTTON_POSITIVE, "開始", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameDialog.startGame(context, 0, 0, spinnerTeai.getSelectedItemPosition());
			}
		});
		// A null listener means the button only dismisses the dialog.
		setButton(BUTTON_NEGATIVE, "キャンセル", (DialogInterface.OnClickListener) null);
	}
}
