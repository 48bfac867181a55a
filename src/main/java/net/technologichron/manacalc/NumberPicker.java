/*
 * Builds a row of a minus button, a number field and a plus button that edit an int value within
 * low..high. The field shows value + 1 - low, so the display always starts at 1. The buttons and
 * typed text both keep the value in range and then call changed, which passes the value to
 * whichever dialog was supplied. setValue only updates the display and sends no notification.
 */
package net.technologichron.manacalc;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.cytatia.TumeDialog;
import jp.cytatia.TumeDialog2;

//--------------------------------------------------
//	数値選択(－ボタン・数値・＋ボタン)。チャレンジモードのレベル(1～最大値)を選ぶ
//	値が変わるとダイアログの updateRateProblem を呼ぶ
//--------------------------------------------------
public class NumberPicker extends LinearLayout {
	/**
	 * NumberPickerDate sets this to 0.
	 */
	protected int low = 1;		// 最小値(表示は常に1から)
	protected int high = 1;
	protected int value = 1;
	protected EditText valueText;
	private TumeDialog2 tumedialog2 = null;
	private TumeDialog tumedialog1 = null;

	public NumberPicker(Context context, TumeDialog2 dialog, AttributeSet attrs, float density) {
		this(context, attrs, density);
		tumedialog2 = dialog;
	}

	public NumberPicker(Context context, TumeDialog dialog, AttributeSet attrs, float density) {
		this(context, attrs, density);
		tumedialog1 = dialog;
	}

	protected NumberPicker(Context context, AttributeSet attrs, float density) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int size = (int)(48 * density);
		addView(makeButton(context, "－", -1, size));
		valueText = new EditText(context);
		valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
		valueText.setGravity(Gravity.CENTER);
		valueText.setTextSize(20);
		valueText.setLayoutParams(new LayoutParams((int)(80 * density), size));
		valueText.setText("1");
		valueText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				// 直接入力された値が範囲内なら採用
				try {
					// Turns the typed number back into a value, e.g. with low 0, typing 3 gives 2.
					// setValue's own setText also arrives here with v equal to value, so it does
					// not notify again.
					int v = Integer.parseInt(s.toString()) - 1 + low;
					if (v >= low && v <= high && v != value) {
						value = v;
						changed();
					}
				} catch (NumberFormatException e) { }
			}
		});
		addView(valueText);
		addView(makeButton(context, "＋", 1, size));
	}

	private Button makeButton(Context context, String label, final int step, int size) {
		Button button = new Button(context);
		button.setText(label);
		button.setTextSize(20);
		button.setLayoutParams(new LayoutParams(size, size));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A step past either end is ignored rather than clamped.
				if (value + step < low || value + step > high) return;
				setValue(value + step);
				changed();
			}
		});
		return button;
	}

	// 最大値(表示上の値)
	public void setMaximum(int max) {
		// max counts displayed values, so low 0 with max 10 gives high 9; a current value above it
		// is lowered without notification.
		high = max - 1 + low;
		if (value > high) setValue(high);
	}

	public void setValue(int v) {
		value = Math.max(low, Math.min(high, v));
		valueText.setText(String.valueOf(value + 1 - low));
	}

	public int getValue() {
		return value;
	}

	// 利用者が値を変えたときの通知
	protected void changed() {
		if (tumedialog2 != null) tumedialog2.updateRateProblem(value);
		if (tumedialog1 != null) tumedialog1.updateRateProblem(value);
	}
}
