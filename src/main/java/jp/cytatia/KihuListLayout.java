/*
 * Side panel listing the game's moves. refreshData rebuilds the strings from the kihu, refreshView
 * marks the current one, and a tap passes the move number to grid.moveTo. clear detaches the
 * listener and views and drops the references.
 */
package jp.cytatia;

import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.cytatia.search.KihuList;

//--------------------------------------------------
//	棋譜一覧 (棋譜再生・検討・解答中に右スワイプで表示、左スワイプで消す)
//	項目 i は i+1 手目。タップするとその手の局面を表示する
//--------------------------------------------------
public class KihuListLayout extends LinearLayout implements AdapterView.OnItemClickListener {
	private static final int WIDTH_DP = 160;

	private CytaTia context;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private List<String> items = new ArrayList<String>();

	public KihuListLayout(CytaTia context, AttributeSet attrs, float density) {
		super(context, attrs);
		this.context = context;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.argb(200, 0, 0, 0));
		listView = new ListView(context);
		// The width is converted from dp to pixels. For example, density 2.0 gives 320 px.
		listView.setLayoutParams(new LinearLayout.LayoutParams((int) (WIDTH_DP * density), LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// getView is overridden to force white text over the dark translucent background.
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setTextColor(Color.WHITE);
				return v;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		addView(listView);
	}

	public void visibleLayout(CytaTiaView view) {
		refreshData();
		setVisibility(VISIBLE);
	}

	// 棋譜の指し手を読み直す
	public void refreshData() {
		KihuList kihu = context.ken1view.kihu;
		items.clear();
		// The kihu arrays are 1-based, while list item i-1 shows move i. For example, move 7 with
		// kihu[7] == 0 shows "007 " plus its mark and "パス". maxtesuu 0 gives an empty list.
		for (int i = 1; i <= kihu.maxtesuu; i++) {
			items.add(String.format(Locale.getDefault(), "%03d %s%s", i, kihu.getTriangleString(i - 1),
					kihu.kihu[i] != 0 ? kihu.kihuKI2[i] : "パス"));
		}
		adapter.notifyDataSetChanged();
	}

	// index 番目 (index+1 手目) に印を付ける。-1 は開始局面
	public void refreshView(int index) {
		listView.clearChoices();
		// An out-of-range index, including -1, leaves nothing checked.
		if (index >= 0 && index < items.size()) {
			listView.setItemChecked(index, true);
			listView.setSelection(index);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 calls moveTo(1), the first move.
		context.grid.moveTo(position + 1);
	}

	public void clear() {
		// After this, listView and adapter are null, so the layout cannot be refreshed again.
		listView.setOnItemClickListener(null);
		removeAllViews();
		items.clear();
		listView = null;
		adapter = null;
		context = null;
	}
}
