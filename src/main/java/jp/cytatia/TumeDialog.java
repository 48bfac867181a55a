/*
 * Builds a non-cancelable dialog with two ways to pick a mate problem: a daily mode that lists
 * dated tumelist problems by difficulty, and a rate mode that draws a random tumeratelist problem
 * for a level set on a NumberPicker. Changing the mode radio rebuilds mainLayout in place through
 * setDailyTumeView or setRateTumeView, each of which first adds the mode radio via
 * addTumeModeView. The static selected_* fields carry mode, date position and difficulty into the
 * next dialog. The start button either runs a TumeShogiTask for the listed problem or calls
 * startTumeRateShogi.
 */
package jp.cytatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import net.technologichron.manacalc.NumberPicker;

public class TumeDialog extends AlertDialog implements
												DialogInterface,
												RadioGroup.OnCheckedChangeListener
{
	/**
	 * These serve as RadioButton ids and reach updateList as its argument, which subtracts one, so
	 * they select tumelist entries of level -1 to 2.
	 */
	private static final int DIFF_NYUUMON = 0;
	private static final int DIFF_SYOKYUU = 1;
	private static final int DIFF_TYUUKYUU = 2;
	private static final int DIFF_JYOUKYUU = 3;
	
	/**
	 * Used as the ids of the two inflated mode buttons, so radioMode's checkedId can be compared
	 * with them directly.
	 */
	private static final int TUMEMODE_DAILY = 1;
	private static final int TUMEMODE_RATE = 2;
	
	// 前回選択値の保存
	private static int selected_tumeMode = TUMEMODE_DAILY;
	private static int selected_date = 0;
	private static int selected_level = 0;
	
	private LinearLayout mainLayout = null;
	private LinearLayout radioLayout = null;
	private RadioGroup radioMode = null;
	private RadioGroup radioDif = null;
	private RadioButton btn1 = null;
	private RadioButton btn2 = null;
	private RadioButton btn3 = null;
	private RadioButton btn4 = null;
	
	private NumberPicker numpicker = null;
	private Spinner spinner = null;
	private TextView tumerateText = null;
	private CytaTia context = null;
	private ArrayAdapter<String> adapter = null;
	
	/**
	 * mapper[k] is the tumelist index shown at spinner position k; it is sized to the whole list,
	 * so only the listed positions hold real indexes.
	 */
	private int[] mapper = null;
	
	public TumeDialog(Context context) {
		super(context);
		this.context = (CytaTia)context;
		setCancelable(false);
		
		// The mode left from the previous dialog decides which view is built first.
		if(selected_tumeMode == TUMEMODE_RATE)
			setRateTumeView();
		else
			setDailyTumeView();
	}
	
	private void setDailyTumeView(){
		// On a mode switch the existing mainLayout is emptied and refilled rather than replaced.
		if(mainLayout != null)
			mainLayout.removeAllViews();
		else {
			mainLayout = new LinearLayout(context);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		addTumeModeView(mainLayout);

		TextView text = new TextView(context);
		text.setText("難易度");
		text.setPadding(10, 0, 10, 10);
		mainLayout.addView(text);
		
		btn1 = new RadioButton(context);
		btn1.setText("入門(1手～3手詰くらい)　");
		btn1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
		btn1.setId(DIFF_NYUUMON);
		btn2 = new RadioButton(context);
		btn2.setText("初級(3手～5手詰くらい)　");
		btn2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
		btn2.setId(DIFF_SYOKYUU);
		btn3 = new RadioButton(context);
		btn3.setText("中級(7手～9手詰くらい)　");
		btn3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
		btn3.setId(DIFF_TYUUKYUU);
		btn4 = new RadioButton(context);
		btn4.setText("上級(9手～11手詰くらい)　");
		btn4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
		btn4.setId(DIFF_JYOUKYUU);
		
		radioDif = new RadioGroup(context);
		radioDif.setOrientation(LinearLayout.VERTICAL);
		radioDif.setGravity(Gravity.LEFT);
		radioDif.addView(btn1);
		radioDif.addView(btn2);
		radioDif.addView(btn3);
		radioDif.addView(btn4);
		// check runs before the listener is attached, so restoring the saved difficulty does not
		// trigger onCheckedChanged.
		radioDif.check(selected_level);
		radioDif.setOnCheckedChangeListener(this);
		mainLayout.addView(radioDif);
		
		TextView text1 = new TextView(context);
		text1.setText("出題日");
		text1.setPadding(10, 0, 10, 10);
		mainLayout.addView(text1);
		
		spinner = new Spinner(context);
		spinner.setPadding(10, 10, 10, 10);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		// updateList fills whatever adapter the field holds, so a fresh one must exist before the
		// call below.
		adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
		TumeProblemJSON json = context.tumelist;
		// Sorting comes before updateList because mapper records positions in tumelist after the
		// sort.
		json.SortDown();
		// selected_level is a button id from DIFF_NYUUMON to DIFF_JYOUKYUU, which updateList turns
		// into tumelist level selected_level - 1.
		updateList(selected_level);
		
		spinner.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setPrompt("問題を選択してください");
		spinner.setSelection(selected_date);
		mainLayout.addView(spinner);
		
		setTitle("");
		
		setButton("開始", onClickListener);
		setButton2("キャンセル", onClickListener);
		setView(mainLayout, 0, 0, 0, 0);
	}
	
	private void setRateTumeView(){
		// セットするView作成
		if(mainLayout != null)
			mainLayout.removeAllViews();
		else {
			mainLayout = new LinearLayout(context);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// リストの読み込みが終わるのを待機(１秒)
		int i = 0;
		// Polls up to ten times with a 100 ms sleep, so the calling thread blocks for at most
		// about one second and stops early once tumeratelist is set.
		while(context.tumeratelist == null && i++ < 10) {
			try {
				Thread.sleep(100);
			} catch(Exception e) {
				// ignore
			}
		}
		
		addTumeModeView(mainLayout);
		
		// If the list is still missing, only an error text is shown; the start button's rate
		// branch then does nothing because it rechecks tumeratelist.
		if (context.tumeratelist != null) {
			// TextView[見出し]の追加
			TextView tmpText = new TextView(context);
			tmpText.setText("レベル");
			tmpText.setPadding(10, 0, 10, 10);
			mainLayout.addView(tmpText);
			
			// TextView[問題条件文言]の追加
			tumerateText = new TextView(context);
			tumerateText.setTextSize(16);
			tumerateText.setGravity(Gravity.LEFT);
			tumerateText.setText("");
			tumerateText.setPadding(10, 10, 10, 10);
			
			// NumberPickerの追加
			float density = getContext().getResources().getDisplayMetrics().scaledDensity;
			numpicker = new NumberPicker(context, this, null, density);
			numpicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			numpicker.setGravity(Gravity.CENTER);
			// MaxLevelを設定
			numpicker.setMaximum(context.config.maxTumeLevel);
			// 初期値の設定
			if (context.ken1view.fetch.qlevel == -1)
				numpicker.setValue(context.config.maxTumeLevel);
			else
				numpicker.setValue(context.ken1view.fetch.qlevel);
			mainLayout.addView(numpicker);
			mainLayout.addView(tumerateText);
			// Draws the first problem right away so tumerateText and fetch.qid are set before the
			// picker changes.
			updateRateProblem(numpicker.getValue());
			
			// 余白用の空TextViewの追加
			TextView tmpText1 = new TextView(context);
			tmpText1.setText("");
			tmpText1.setPadding(10, (int)CytaTia.convertDpToPixel(context, 48), 10, 10);
			mainLayout.addView(tmpText1);
	
		} else {
			// エラー文言の追加
			TextView tmpText = new TextView(context);
			tmpText.setText("データの読み込みに失敗したためチャレンジモードを開始できません。アプリを終了してから再起動してください。");
			tmpText.setPadding(10, (int)CytaTia.convertDpToPixel(context, 96), 10, 10);
			mainLayout.addView(tmpText);
		}
		
		setTitle("");
		
		setButton("開始", onClickListener);
		setButton2("キャンセル", onClickListener);
		
		setView(mainLayout);
	}
	
	private void addTumeModeView(LinearLayout layout){
		// チャレンジモード選択のViewを追加
		radioLayout = (LinearLayout)((LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.custom_radio, null);
		radioMode = (RadioGroup) radioLayout.findViewById(R.id.tworadio);
		RadioButton left = (RadioButton) radioLayout.findViewById(R.id.rb_left);
		RadioButton right = (RadioButton) radioLayout.findViewById(R.id.rb_right);
		// Replacing the layout ids with the mode constants lets radioMode.check and
		// onCheckedChanged work with TUMEMODE_DAILY and TUMEMODE_RATE.
		left.setId(TUMEMODE_DAILY);
		right.setId(TUMEMODE_RATE);
		// check runs before the listener is attached, so restoring the saved mode does not rebuild
		// the view again.
		radioMode.check(selected_tumeMode);
		radioMode.setOnCheckedChangeListener(this);
		
		layout.addView(radioLayout);
	}
	
	/**
	 * Keeps only tumelist entries whose level equals level1 - 1, so the DIFF_TYUUKYUU button (id
	 * 2) lists level 1 entries; mapper records each listed entry's tumelist index in list order.
	 */
	public void updateList(int level1){
		int i,lidx;
		TumeProblemJSON json = context.tumelist;
	    int count = json.length;
	    int level = level1 - 1;
	    lidx = 0;
	    
	    mapper = new int[count];
	    adapter.clear();
	    for(i=0;i<count;i++){
	      if (json.level[i] == level){
	    	  mapper[lidx++] = i;
	    	  String date = getLabel(i);
	    	  adapter.add(date);
	      }
	    }
	}
	
	/**
	 * Draws a problem for the level, stores its index in fetch.qid and shows its limits. A
	 * tume_limit2 of -1 means tume_limit covers the whole problem; otherwise tume_limit is for the
	 * first move and tume_limit2 for each later one. A matta of -1 shows as unlimited, 0 as
	 * forbidden, and any other count as is.
	 */
	public void updateRateProblem(int level){
		int qid;
		qid = fetchRateProblem(level);
		context.ken1view.fetch.qid = qid;
		String tmp  = "\n【制限時間】\n";
		if(context.tumeratelist.tume_limit2[qid] != -1)
			tmp = String.format("%s 1手目%d秒　2手目以降は1手%d秒\n\n", tmp, context.tumeratelist.tume_limit[qid], context.tumeratelist.tume_limit2[qid]);	
		else
			tmp = String.format("%s %d秒\n\n", tmp, context.tumeratelist.tume_limit[qid]);

		tmp = String.format("%s【待ったの使用可能回数】\n", tmp);
		if(context.tumeratelist.matta[qid] == -1)
			tmp = String.format("%s 無制限\n", tmp);
		else if(context.tumeratelist.matta[qid] == 0)
			tmp = String.format("%s 0回(使用禁止)\n", tmp);
		else
			tmp = String.format("%s %d回\n", tmp, context.tumeratelist.matta[qid]);

		tumerateText.setText(tmp);
	}
	
	/**
	 * Returns a tumeratelist index whose rate lies within the level's inclusive bounds and whose
	 * board is set. It tests a random index from 0 to 5499, then scans forward to the end and then
	 * from 0 up to that index, returning -1 if nothing matches. It reads indexes up to 5499, so
	 * the rate and board arrays need at least 5500 entries.
	 */
	private int fetchRateProblem(int level) {
		int rate_lower=0, rate_upper=0;
		// Entry level - 1 is the lowest rate accepted for that level; with the upper table, level
		// 10 accepts rates 106 to 130.
		final int rateTable_lower[] = {
				0,		// 1
				0,		// 2
				1,		// 3
				8,		// 4
				10,		// 5
				16,		// 6
				26,		// 7
				47,		// 8
				72,		// 9
				106,	// 10
				131,	// 11
				154,	// 12
				171,	// 13
				185,	// 14
				194,	// 15
				202,	// 16
				208,	// 17
				218,	// 18
				234,	// 19
				254,	// 20
				270,	// 21
				293,	// 22
				312,	// 23
				337,	// 24
				365,	// 25
				399,	// 26
				430,	// 27
				458,	// 28
				491,	// 29
				517,	// 30
				538,	// 31
				557,	// 32
				582,	// 33
				607,	// 34
				639,	// 35
				671,	// 36
				702,	// 37
				740,	// 38
				772,	// 39
				800,	// 40
				805,	// 41
				814,	// 42
				826,	// 43
				839,	// 44
				856,	// 45
				875,	// 46
				893,	// 47
				913,	// 48
				938,	// 49
				966,	// 50
		};
		// Entry level - 1 is the highest rate accepted; levels 1 and 2 both accept only rate 0,
		// and level 50 accepts any rate up to 9999.
		final int rateTable_upper[] = {
				0,	// 1
				0,	// 2
				7,	// 3
				9,	// 4
				15,	// 5
				25,	// 6
				46,	// 7
				71,	// 8
				105,// 9
				130,// 10
				153,// 11
				170,// 12
				184,// 13
				193,// 14
				201,// 15
				207,// 16
				218,// 17
				233,// 18
				253,// 19
				270,// 20
				292,// 21
				312,// 22
				336,// 23
				364,// 24
				398,// 25
				429,// 26
				457,// 27
				490,// 28
				516,// 29
				537,// 30
				556,// 31
				581,// 32
				606,// 33
				638,// 34
				670,// 35
				701,// 36
				739,// 37
				771,// 38
				799,// 39
				804,// 40
				813,// 41
				825,// 42
				838,// 43
				855,// 44
				874,// 45
				892,// 46
				912,// 47
				937,// 48
				965,// 49
				9999,// 50
		};
		
		// A level outside 1 to 50 throws ArrayIndexOutOfBoundsException here.
		rate_lower = rateTable_lower[level - 1];
		rate_upper = rateTable_upper[level - 1];
		
		int r = (int)(Math.random() * 5500);
		
		// A match at the random index is returned without scanning.
		if(context.tumeratelist.rate[r] < rate_lower
				|| context.tumeratelist.rate[r] > rate_upper
				|| context.tumeratelist.board[r] == null)
		{
			// 一度に該当無い場合、総当りで検索
			int i, index = -1;
			
			for(i=r; i<5500; i++) {
				if(context.tumeratelist.rate[i] < rate_lower
					|| context.tumeratelist.rate[i] > rate_upper
					|| context.tumeratelist.board[i] == null)
				{
				} else {
					index = i;
					break;
				}
			}
			// The part before r is searched only if nothing from r onward matched, so each index
			// is checked once.
			if (index == -1){
				for(i=0; i<r; i++) {
					if(context.tumeratelist.rate[i] < rate_lower
						|| context.tumeratelist.rate[i] > rate_upper
						|| context.tumeratelist.board[i] == null)
					{
					} else {
						index = i;
						break;
					}
				}
			}
			// index stays -1 when no entry matches.
			r = index;
		}
		
		return r;
	}
	
	private OnClickListener onClickListener
			= new OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				if( which == DialogInterface.BUTTON1 ){
					// The branch follows the saved mode, which onCheckedChanged updates on every
					// mode change.
					if(selected_tumeMode == TUMEMODE_DAILY){
						if (spinner.getCount() == 0)
							return;
						long id = spinner.getSelectedItemId();
						if (id < 0)
							id = 0;
						if (id >= mapper.length)
							id = mapper.length -1;
						
						selected_date = (int)id;
						
						// The difficulty is saved only when a problem is actually started, so the
						// next dialog reopens on it.
						if(btn1.isChecked())
							selected_level = DIFF_NYUUMON;
						else if(btn2.isChecked())
							selected_level = DIFF_SYOKYUU;
						else if(btn3.isChecked())
							selected_level = DIFF_TYUUKYUU;
						else if(btn4.isChecked())
							selected_level = DIFF_JYOUKYUU;
						
						// The clamped position is turned into a tumelist index through mapper
						// before its key is read.
						id = mapper[(int)id];
						context.ken1view.fetch.qname = context.tumelist.key[(int)id];
	
						// 回収ＴＡＳＫ
		                TumeShogiTask task = new TumeShogiTask(context, 0, context.ken1view.fetch.qname);
		                task.execute(0L);
					}else if (context.tumeratelist != null) {
						// レーティングに紐付けしたランダム出題
						context.ken1view.fetch.qlevel = numpicker.getValue();
						context.ken1view.startTumeRateShogi();
					}
				}
			}
		};
	/**
	 * A difficulty change refills the date list in daily mode or passes checkedId to
	 * updateRateProblem in rate mode; a mode change saves the new mode and rebuilds the whole
	 * view.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group == radioDif){
			if(selected_tumeMode == TUMEMODE_DAILY){
				updateList(checkedId);
			}else if(selected_tumeMode == TUMEMODE_RATE){
				updateRateProblem(checkedId);
			}
		}else if(group == radioMode){
			if(checkedId == TUMEMODE_DAILY){
				selected_tumeMode = checkedId;
				setDailyTumeView();
			}
			else if(checkedId == TUMEMODE_RATE){
				selected_tumeMode = checkedId;
				setRateTumeView();
			}
		}
	}
	
	// 出題日とanswerの値を連結したラベルを生成
	private String getLabel(int idx){
		String t = context.tumelist.date[idx];
		// The stored date must have at least six characters, read as two-digit year, month and
		// day; a shorter one throws StringIndexOutOfBoundsException.
		String date = "20" + t.substring(0, 2) + "年" + t.substring(2, 4) + "月" + t.substring(4, 6) + "日";
		// Unlike KatikireDialog's label, the answer lookup here takes only the key, with no level.
		return date + context.ken1view.answer.getData(context.tumelist.key[idx]);
	}
	
}
