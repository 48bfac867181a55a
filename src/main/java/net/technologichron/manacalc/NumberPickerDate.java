/*
 * Extends the picker with a date label and zero-based values, so displayed n is value n-1. The
 * label is refreshed from the problem id on every setValue and user change, and a user change also
 * asks the attached dialog to update its list.
 */
package net.technologichron.manacalc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.cytatia.KatikireDialog2;
import jp.cytatia.TumeDialog2;
import jp.cytatia.common.KatikireOldProblemJSON;
import jp.cytatia.common.TumeOldProblemJSON;

//--------------------------------------------------
//	過去問の問題番号選択(出題日つき)。表示は1～最大値、getValue/setValue は問題ID(0～最大値-1)
//	値が変わるとダイアログの updateList を呼ぶ
//--------------------------------------------------
public class NumberPickerDate extends NumberPicker {
	public TumeDialog2 tumedialog = null;
	public KatikireDialog2 katidialog = null;
	private TextView dateText;

	public NumberPickerDate(Context context, AttributeSet attrs, float density) {
		super(context, attrs, density);
		// Set after the super constructor, whose initial text "1" then corresponds to value 0.
		low = 0;
		value = 0;
		high = 0;
		dateText = new TextView(context);
		dateText.setTextSize(16);
		dateText.setPadding((int)(10 * density), 0, 0, 0);
		addView(dateText);
	}

	private void showDate() {
		dateText.setText(katidialog != null ? KatikireOldProblemJSON.getDateStringFromId(value, 2)
				: TumeOldProblemJSON.getDateStringFromId(value, 2));
	}

	@Override
	public void setValue(int v) {
		super.setValue(v);
		showDate();
	}

	@Override
	protected void changed() {
		showDate();
		if (tumedialog != null) tumedialog.updateList(-999);
		if (katidialog != null) katidialog.updateList(-999);
	}
}
