/*
 * Builds the settings screen in code from the config file: five spinners and eight checkboxes
 * inside a ScrollView. Each stored value is turned into a spinner index, using a lookup table for
 * the piece style and offsets for sound and width. Out-of-range stored values are shown as a
 * default. Save maps the selections back, writes the file and finishes with RESULT_OK.
 */
package jp.cytatia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

//--------------------------------------------------
//	設定画面(保存すると RESULT_OK で戻る)
//--------------------------------------------------
public class ConfigActivity extends Activity implements View.OnClickListener {
	private static final String[] KOMA_LABELS	= { "一文字駒", "二文字駒", "源兵衛清安", "菱湖", "英字駒" };
	/**
	 * Parallel to KOMA_LABELS. The stored komatype values are not contiguous, so a spinner
	 * position maps to its value through this table.
	 */
	private static final int[]    KOMA_VALUES	= { 0, 1, 4, 5, 6 };
	private static final String[] BOARD_LABELS	= { "盤1", "盤2", "盤3", "盤4", "盤5" };
	private static final String[] SOUND_LABELS	= { "鳴らす", "マナーモード中は鳴らさない", "鳴らさない" };		// soundV2 1..3
	private static final String[] CANCEL_LABELS	= { "選択を解除する", "選択したままにする" };				// cancel_type 0,1
	/**
	 * Position p means 100 - p percent. For example, position 3 is 97%.
	 */
	private static final String[] WIDTH_LABELS	= { "100%", "99%", "98%", "97%", "96%", "95%", "94%", "93%", "92%", "91%", "90%" };
	private static final String[] CHECK_LABELS	= {
		"移動できる場所を表示する",
		"ゲーム中のボタンを盤の下に表示する",
		"画面を常に点灯する",
		"アプリ終了時に確認する",
		"オフライン対戦の成り確認を盤上に表示する",
		"詰将棋で詰まなくなったら知らせる",
		"詰将棋の終了後に解答モードを使う",
		"結果画面にツイートボタンを表示する" };

	private ConfigDataJSON config = null;
	private Spinner spinnerKoma, spinnerBoard, spinnerSound, spinnerCancel, spinnerWidth;
	/**
	 * Its order must match CHECK_LABELS, the values array in onCreate and the fixed indices in
	 * onClick.
	 */
	private CheckBox[] checks = new CheckBox[CHECK_LABELS.length];
	private Button buttonSave = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = ConfigDataJSON.readConfigFile(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);

		// If komatype matches none of KOMA_VALUES, the second label stays selected.
		int koma = 1;
		for (int i = 0; i < KOMA_VALUES.length; i++) {
			if (KOMA_VALUES[i] == config.komatype) koma = i;
		}
		spinnerKoma   = addSpinner(layout, "駒の種類", KOMA_LABELS, koma);
		spinnerBoard  = addSpinner(layout, "盤の種類", BOARD_LABELS, inRange(config.boardtype, 0, 4, 0));
		// soundV2 1..3 maps to position 0..2. An out-of-range value is shown as 1, which is
		// position 0.
		spinnerSound  = addSpinner(layout, "効果音", SOUND_LABELS, inRange(config.soundV2, 1, 3, 1) - 1);
		spinnerCancel = addSpinner(layout, "移動できない場所をタップしたとき", CANCEL_LABELS, inRange(config.cancel_type, 0, 1, 0));
		// For example, a rate of 95 selects position 5. An out-of-range rate becomes 100, which is
		// position 0.
		spinnerWidth  = addSpinner(layout, "盤の幅", WIDTH_LABELS, 100 - inRange(config.screenWidthRate, 90, 100, 100));

		// Same order as CHECK_LABELS, so checks[i] starts with values[i].
		boolean[] values = { config.navi, config.under_menu, config.backlight_always_on, config.confirmEnd,
				config.nariTaisen, config.notTumiDisplay, config.answerMode, config.twitter };
		for (int i = 0; i < checks.length; i++) {
			checks[i] = new CheckBox(this);
			checks[i].setText(CHECK_LABELS[i]);
			checks[i].setChecked(values[i]);
			layout.addView(checks[i]);
		}

		buttonSave = new Button(this);
		buttonSave.setText("保存");
		buttonSave.setOnClickListener(this);
		layout.addView(buttonSave);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	private Spinner addSpinner(LinearLayout layout, String title, String[] labels, int selection) {
		TextView text = new TextView(this);
		text.setText(title);
		text.setPadding(0, 20, 0, 0);
		layout.addView(text);
		Spinner spinner = new Spinner(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selection);
		layout.addView(spinner);
		return spinner;
	}

	// 範囲外の値は既定値で表示
	private static int inRange(int v, int min, int max, int def) {
		// For example, inRange(7, 0, 4, 0) returns 0, while inRange(3, 0, 4, 0) returns 3.
		return (v < min || v > max) ? def : v;
	}

	@Override
	public void onClick(View v) {
		if (v != buttonSave) return;
		// These are the inverse mappings of onCreate. A stored value that was shown as its default
		// is therefore saved as that default.
		config.komatype = KOMA_VALUES[spinnerKoma.getSelectedItemPosition()];
		config.boardtype = spinnerBoard.getSelectedItemPosition();
		config.soundV2 = spinnerSound.getSelectedItemPosition() + 1;
		config.cancel_type = spinnerCancel.getSelectedItemPosition();
		config.screenWidthRate = 100 - spinnerWidth.getSelectedItemPosition();
		config.navi = checks[0].isChecked();
		config.under_menu = checks[1].isChecked();
		config.backlight_always_on = checks[2].isChecked();
		config.confirmEnd = checks[3].isChecked();
		config.nariTaisen = checks[4].isChecked();
		config.notTumiDisplay = checks[5].isChecked();
		config.answerMode = checks[6].isChecked();
		config.twitter = checks[7].isChecked();
		config.writeConfigFile(this);
		// Set only after writing. Leaving the screen another way keeps the Activity's default
		// result, RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}
}
