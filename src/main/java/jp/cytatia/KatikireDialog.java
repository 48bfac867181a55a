/*
 * Builds a non-cancelable dialog for choosing a COM strength and a problem date. On start it runs
 * a KatikireShogiTask for the chosen problem; the board button instead opens a web page for that
 * problem. The level spinner's labels depend on ken1view.memLarge, and each level pick calls
 * updateList, which refills the date spinner from context.katilist. The mapper array, refilled by
 * updateList, turns a date-spinner position back into a katilist index. The static selected_date
 * carries the last chosen position into the next dialog.
 */
package jp.cytatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class KatikireDialog extends AlertDialog implements DialogInterface {
	
	// 前回選択値の保存
	private static int selected_date = 0;
	
	/**
	 * Set to lvMode1 or lvMode2; getLevel compares labels with its first four entries, so both
	 * arrays must keep at least four labels in this order.
	 */
	private String[] mStrings = null;
	private String[] lvMode1 = {"覚えたて","レベル０","レベル１","レベル２"};
	private String[] lvMode2 = {"覚えたて","レベル０","レベル１","レベル２","レベル３"};
	
	private Spinner spinner_level = null;
	private Spinner spinner = null;
	private CytaTia context = null;
	private ArrayAdapter<String> adapter = null;
	
	/**
	 * mapper[k] is the katilist index shown at date-spinner position k; it is sized to the whole
	 * list, so only the first adapter.getCount() entries hold real indexes.
	 */
	private int[] mapper = null;
	
	public KatikireDialog(Context context) {
		super(context);

		// The cast requires the dialog to be built from a CytaTia activity; any other Context
		// throws ClassCastException.
		this.context = (CytaTia)context;
		
		setCancelable(false);
		
		// 将棋アプリの状態(メモリー量)をチェック
		CytaTia ken1 = (CytaTia)context;
		if (ken1.ken1view.memLarge >= 2)
			mStrings = lvMode2;
		else
			mStrings = lvMode1;
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		TextView text = new TextView(context);
		text.setText("COMの強さ");
		text.setPadding(10, 0, 10, 10);
		layout.addView(text);
		
		spinner_level = new Spinner(context);
		spinner_level.setPadding(10, 10, 10, 10);
		spinner_level.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,mStrings);
		spinner_level.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_level.setPrompt("COMの強さを選択して下さい。");
		
		// comLevelSelectKati holds getLevel's result minus one (see the start button), so -2
		// restores position 0, 0 restores position 1 and 3 restores position 4; 3 with only four
		// labels, or any other value, falls back to position 1.
		int comLevel = ken1.config.comLevelSelectKati;
		if (comLevel == -2)
			spinner_level.setSelection(0);
		else if (comLevel >= 0 && comLevel + 1 < mStrings.length)
			spinner_level.setSelection(comLevel + 1);
		else
			spinner_level.setSelection(1);
		
		// Each level change rebuilds the date list through the adapter field, which by then refers
		// to the date spinner's adapter, not the one set on this spinner.
		spinner_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
				Spinner spinner = (Spinner)parent;
				String str = spinner.getSelectedItem().toString();
				int lv = getLevel(str,mStrings);
				updateList(lv);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		layout.addView(spinner_level);
		
		TextView text1 = new TextView(context);
		text1.setText("出題日");
		text1.setPadding(10, 0, 10, 10);
		layout.addView(text1);
		
		spinner = new Spinner(context);
		spinner.setPadding(10, 10, 10, 10);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Reassigning adapter here is what makes updateList and the level listener fill the date
		// spinner; the level spinner keeps its own reference to the first adapter.
		adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
		KatikireProblemJSON json = this.context.katilist;
		// Sorting comes before updateList because mapper records positions in katilist as it
		// stands after the sort.
		json.SortDown();
		String str = spinner_level.getSelectedItem().toString();
		int lv = getLevel(str,mStrings);
		updateList(lv);
		
		spinner.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setPrompt("問題を選択してください");
		// selected_date is a position from an earlier dialog, restored only after the list for the
		// current level has been filled.
		spinner.setSelection(selected_date);
		layout.addView(spinner);
		
		setTitle("問題の選択");
		setButton("開始", onClickListener);
		setButton3("キャンセル", onClickListener);
		// The board button is added only on FROYO or newer, so the BUTTON2 branch of
		// onClickListener can only run there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			setButton2("掲示板", onClickListener);
		setView(layout);
	}	
	
	/**
	 * Maps a label back to a number by its position in mStrings: position 0 gives -1, positions 1
	 * to 3 give 1 to 3, and any other label gives 4, so 0 is never returned. With lvMode2 the
	 * fifth label yields 4.
	 */
	private int getLevel(String str, String[] mStrings){
		int lv = 0;
		if (mStrings[0].equals(str))
			lv = -1;
		else if (mStrings[1].equals(str))
			lv = 1;
		else if (mStrings[2].equals(str))
			lv = 2;
		else if (mStrings[3].equals(str))
			lv = 3;
		else
			lv = 4;
		return lv;
	}
	
	/**
	 * Lists only the katilist entries whose level is 1; the level argument does not filter but is
	 * passed to getLabel to choose the k_answer data appended to each label. If entries 0 and 2
	 * have level 1, mapper starts 0, 2 and the adapter holds two labels.
	 */
	public void updateList(int level){
		int i,lidx;
		KatikireProblemJSON json = context.katilist;
	    int count = json.length;
	    lidx = 0;
	    
	    mapper = new int[count];
	    adapter.clear();
	    for(i=0;i<count;i++){
	      if (json.level[i] == 1){
	    	  mapper[lidx++] = i;
	    	  String date = getLabel(i,level);
	    	  adapter.add(date);
	      }
	    }
	}
	
	// 出題日とk_answerの値を連結したラベルを生成
	private String getLabel(int idx, int level){
		String t = context.katilist.date[idx];
		// The stored date must have at least six characters, read as two-digit year, month and
		// day; a shorter one throws StringIndexOutOfBoundsException.
		String date = "20" + t.substring(0, 2) + "年" + t.substring(2, 4) + "月" + t.substring(4, 6) + "日";
		return date + context.ken1view.k_answer.getData(context.katilist.key[idx],level);
	}
	
	private OnClickListener onClickListener = new OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			CytaTia ken1 = KatikireDialog.this.context;
			if( which == DialogInterface.BUTTON1 ){
		
				String temp = spinner_level.getSelectedItem().toString();
				int lv = getLevel(temp,mStrings);
                
				if (spinner.getCount() == 0)
					return;
				// For an ArrayAdapter the item id equals the position, so after clamping it
				// indexes mapper directly.
				long id = spinner.getSelectedItemId();
				if (id < 0)
					id = 0;
				if (id >= mapper.length)
					id = mapper.length -1;
				
				selected_date = (int)id;
				// Stored one below getLevel's result so the constructor can restore the same level
				// position next time.
				KatikireDialog.this.context.config.comLevelSelectKati = lv - 1;

				id = mapper[(int)id];
				// fetch.qname is set before the task starts, and the same key and level are also
				// passed to the task.
				KatikireDialog.this.context.ken1view.fetch.qname = KatikireDialog.this.context.katilist.key[(int)id];

                // 回収ＴＡＳＫ
                KatikireShogiTask task = new KatikireShogiTask(KatikireDialog.this.context, 0,
                		KatikireDialog.this.context.ken1view.fetch.qname,lv);
                task.execute(0L);

			}else if( which == DialogInterface.BUTTON2 ){
				if (spinner.getCount() == 0)
					return;
				long id = spinner.getSelectedItemId();
				if (id < 0)
					id = 0;
				if (id >= mapper.length)
					id = mapper.length -1;
				
				id = mapper[(int)id];
				// The page key joins a fixed prefix with the raw date string of the problem
				// reached through mapper, and the page is opened by whatever activity handles
				// ACTION_VIEW.
				String urlarg = "KATI3" + "1" + KatikireDialog.this.context.katilist.date[(int)id];
			    Intent intent = new Intent(Intent.ACTION_VIEW,
			                               Uri.parse("http://boardsite.example/bbs?key=" + urlarg));
			    ken1.startActivity(intent);
			}else if( which == DialogInterface.BUTTON3 ){
			}
		}
	};

}
