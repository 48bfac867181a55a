/*
 * Builds a dialog for picking and starting a problem in one of three modes: daily problems chosen
 * by difficulty and date, numbered old-style problems with a difficulty, and a challenge mode
 * chosen by level. The constructor picks a view builder from the static selected_tumeMode. Each
 * builder empties and refills the one shared mainLayout, starting with the mode radio row, whose
 * listener changes the static mode and rebuilds the contents in place. Mode, difficulty and date
 * index are static, so the next dialog reopens with the last choice. The positive button sends
 * each mode down its own start path: daily problems through mapper and a TumeShogiTask, old
 * problems through startOldProblem, and challenges through ken1view.
 */
package jp.cytatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.ObjectInputStream;

import jp.cytatia.common.TumeOldProblemJSON;

import net.technologichron.manacalc.NumberPicker;
import net.technologichron.manacalc.NumberPickerDate;

public class TumeDialog2 extends AlertDialog implements DialogInterface,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Mode ids double as the view ids of the three mode radio buttons, so a RadioGroup checkedId
     * can be compared to them directly.
     */
    private static final int TUMEMODE_DAILY = 1;
    private static final int TUMEMODE_RATE  = 2;
    private static final int TUMEMODE_OLD   = 3;

    /**
     * Difficulty constants are also indexes into levelButton and levelString, and the daily radio
     * buttons use them as view ids.
     */
    private static final int DIFF_NYUUMON   = 0;
    private static final int DIFF_SYOKYUU   = 1;
    private static final int DIFF_TYUUKYUU  = 2;
    private static final int DIFF_JYOUKYUU  = 3;

    /**
     * Upper bound for the old-problem number picker and for the resume scan in startOldProblem.
     */
    private static       int NUM_PROBLEMS   = 2130;

    /**
     * Base labels for the four old-mode difficulty buttons, indexed by the DIFF_ constants;
     * updateList appends a solved marker or padding to them.
     */
    String[] levelString = {"入門", "初級", "中級", "上級" };

    /**
     * These selections are static, so they outlive each dialog instance and are restored when the
     * next dialog is built.
     */
    private static int selected_level = DIFF_NYUUMON;
    private static int selected_tumeMode = TUMEMODE_DAILY;
    private static int selected_date = 0;

    private LinearLayout mainLayout = null;
    private LinearLayout radioLayout = null;
    private RadioGroup radioMode = null;
    private RadioButton [] levelButton = null;
    private RadioGroup radioDif = null;
    private NumberPicker numpicker = null;
    private NumberPickerDate numpickerDate = null;
    private Spinner spinner = null;
    private TextView tumerateText = null;

    /**
     * The constructor casts the Context it receives, so this dialog can only be created from a
     * CytaTia.
     */
    private CytaTia context;

    private ArrayAdapter<String> adapter = null;

    private Button rewardButton = null;

    /**
     * Maps a spinner position in daily mode to an index into context.tumelist; only the first
     * spinner-count entries are filled.
     */
    private int[] mapper = null;

    /**
     * Shared by the positive and negative buttons of every mode; it reads the static mode to
     * decide what to start.
     */
    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                if(selected_tumeMode == TUMEMODE_DAILY){
                    // With an empty list there is no problem to map, so nothing is started.
                    if(spinner.getCount() == 0) return;
                    int ix = (int)spinner.getSelectedItemId();
                    if(ix < 0)ix = 0;
                    // Clamps the spinner position into mapper's bounds before it is used as an
                    // index.
                    if(ix >= mapper.length)ix = mapper.length - 1;
                    // The unmapped spinner position and the level are saved so the next daily
                    // dialog reselects them.
                    selected_date = ix;
                    selected_level = getSelectedLevel();
                    ix = mapper[ix];
                    context.ken1view.fetch.qname = context.tumelist.key[ix];
                    // Task mode 0 is used for daily problems, while startOldProblem passes 2 for
                    // old problems.
                    TumeShogiTask tumetask = new TumeShogiTask(context,0,context.ken1view.fetch.qname);
                    tumetask.execute(new Long[] {0L});
                } else if(selected_tumeMode == TUMEMODE_OLD) {
                    // 旧方式詰将棋
                    int selectedLevel = getSelectedLevel();
                    int qId = numpickerDate.getValue();
                    startOldProblem(context,selectedLevel,qId,false);
                } else {
                    // チャレンジモード
                    if (context.tumeratelist != null) {
                        // The picker value becomes the requested level; the problem id itself was
                        // already stored in fetch.qid by updateRateProblem.
                        context.ken1view.fetch.qlevel = numpicker.getValue();
                        context.ken1view.startTumeRateShogi();
                    }
                }
            }
            else if (which == DialogInterface.BUTTON_NEGATIVE)
            {
                // Cancel
                if( !context.ken1view.fetch.ansflag &&
                    context.ken1view.fetch.status != 7 &&
                    context.layout_result.getVisibility() == View.GONE &&
                    context.gameStatus == CytaTia.GAME_END){

                    // The end message is shown again only when all four conditions hold: no answer
                    // flag, a fetch status other than 7, a hidden result layout and a game that
                    // has ended.
                    context.layout_result.showEndMessage(context.dlgString);
                }

            }
        }
    };

    public TumeDialog2(Context context) {
        super(context);
        this.context = (CytaTia)context;
        // Not cancelable, so the dialog can only be closed through its buttons or the reward
        // button.
        setCancelable(false);
        // The coin type is switched to the problem type before any view reads coin counts.
        this.context.coin.setType(CoinManager.TYPE_TUME);
        if(selected_tumeMode == TUMEMODE_RATE){
            setRateTumeView(); // チャレンジモード
        } else if(selected_tumeMode == TUMEMODE_DAILY){
            setDailyTumeView(); // デイリー問題
        } else {
            setOldTumeView(); // 旧方式詰将棋
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)CytaTia.FixAlertDialogButton(this);
    }

    /**
     * Old mode puts the difficulty buttons in two horizontal rows instead of one RadioGroup, so
     * mutual exclusion is handled by the CompoundButton listener at the end of the class.
     */
    private void setOldTumeView(){
        // 画面の構成
        if(mainLayout != null)mainLayout.removeAllViews();
        else{
            mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        addTumeModeView(mainLayout);
        //
        TextView textQId = new TextView(context);
        textQId.setText("問題番号");
        textQId.setPadding(10, 0, 10, 10);
        mainLayout.addView(textQId);
        float density = this.getContext().getResources().getDisplayMetrics().scaledDensity;
        // The picker gets a reference back to this dialog through its tumedialog field.
        numpickerDate = new NumberPickerDate(context,null,density);
        numpickerDate.tumedialog = this;
        numpickerDate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        numpickerDate.setGravity(Gravity.CENTER);
        numpickerDate.setMaximum(NUM_PROBLEMS);
        // Starts at the problem number last saved in config, which startOldProblem updates.
        numpickerDate.setValue(context.config.problemSelectTume);
        mainLayout.addView(numpickerDate);
        //
        TextView textLevel = new TextView(context);
        textLevel.setText("難易度");
        textLevel.setPadding(10,20,10,10);
        mainLayout.addView(textLevel);
        levelButton = new RadioButton[4];
        for(int i = 0 ; i < 4 ; i++){
            levelButton[i] = new RadioButton(context);
            levelButton[i].setText(levelString[i]);
            levelButton[i].setChecked(false);
            levelButton[i].setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            // Each button reports to this dialog so that checking one can uncheck the others
            // across the two rows.
            levelButton[i].setOnCheckedChangeListener(this);
        }
        // Restores the static difficulty; since it is an index from 0 to 3 it always names an
        // existing button.
        levelButton[selected_level].setChecked(true);

        LinearLayout subLayout1 = new LinearLayout(context);
        subLayout1.setOrientation(LinearLayout.HORIZONTAL);
        subLayout1.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        subLayout1.addView(levelButton[0]);
        subLayout1.addView(levelButton[1]);
        mainLayout.addView(subLayout1);
        LinearLayout subLayout2 = new LinearLayout(context);
        subLayout2.setOrientation(LinearLayout.HORIZONTAL);
        subLayout2.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        subLayout2.addView(levelButton[2]);
        subLayout2.addView(levelButton[3]);
        mainLayout.addView(subLayout2);
        //
        TextView textCoin = new TextView(context);
        textCoin.setText("プレイ用コイン");
        textCoin.setPadding(10, 20, 10, 10);
        mainLayout.addView(textCoin);
        LinearLayout subLayout = new LinearLayout(context);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView ivCoin = new ImageView(context);
        // 50 dp is converted to pixels so the coin icon keeps the same physical size on every
        // screen density.
        int pixel = (int)CytaTia.convertDpToPixel(context,50.0f);
        ivCoin.setImageResource(R.drawable.blue);
        ivCoin.setPadding(10,0,10,10);
        ivCoin.setLayoutParams(new ViewGroup.LayoutParams(pixel, pixel));
        subLayout.addView(ivCoin);
        TextView textBonus = new TextView(context);
        textBonus.setText("×" + context.coin.getCoinString());
        textBonus.setPadding(10, 0, 30, 10);
        textBonus.setGravity(Gravity.CENTER_VERTICAL);
        textBonus.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subLayout.addView(textBonus);
        rewardButton = new Button(context);
        rewardButton.setBackgroundResource(R.drawable.custombutton);
        pixel = (int)(CytaTia.convertDpToPixel(context,40.0f));
        rewardButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,pixel));
        rewardButton.setTextColor(Color.WHITE);
        rewardButton.setTypeface(Typeface.DEFAULT_BOLD);
        rewardButton.setText("動画を視聴してコイン獲得");
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is closed first, so the lack-of-coin dialog is not stacked on top of
                // it.
                TumeDialog2.this.dismiss(); // このダイアログを閉じる
                context.layout_result.displayLackofCoinDialog(ResultLayout.REWARD_FROM_BUTTONCLICK);
            }
        });
        subLayout.addView(rewardButton);
        // Shown only when the player has fewer than 10 coins and the API level is at least
        // JELLY_BEAN; otherwise it is removed from the layout.
        if(context.coin.getCoinNum() < 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            // コインが少ないときだけ動画視聴ボタンを表示する
            rewardButton.setVisibility(View.VISIBLE);
        } else {
            rewardButton.setVisibility(View.GONE);
        }
        mainLayout.addView(subLayout);
        //
        updateList(-999);
        setTitle("");
        setButton(DialogInterface.BUTTON_POSITIVE, "開始", onClickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", onClickListener);
        // Passing zero spacing lets mainLayout set its own padding.
        setView(mainLayout,0,0,0,0);
    }

    private void setDailyTumeView(){
        // 画面の構成
        if(mainLayout != null)mainLayout.removeAllViews();
        else{
            mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        addTumeModeView(mainLayout);
        //
        TextView textLevel = new TextView(context);
        textLevel.setText("難易度");
        textLevel.setPadding(10, 0, 10, 10);
        mainLayout.addView(textLevel);
        levelButton = new RadioButton[4];
        levelButton[0] = new RadioButton(context);
        levelButton[0].setText("入門(1手～3手詰くらい)　");
        levelButton[0].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // View ids equal the DIFF_ constants, so radioDif.check(selected_level) and the checkedId
        // in onCheckedChanged are difficulty values.
        levelButton[0].setId(DIFF_NYUUMON);
        levelButton[1] = new RadioButton(context);
        levelButton[1].setText("初級(3手～5手詰くらい)　");
        levelButton[1].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        levelButton[1].setId(DIFF_SYOKYUU);
        levelButton[2] = new RadioButton(context);
        levelButton[2].setText("中級(7手～9手詰くらい)　");
        levelButton[2].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        levelButton[2].setId(DIFF_TYUUKYUU);
        levelButton[3] = new RadioButton(context);
        levelButton[3].setText("上級(9手～11手詰くらい)　");
        levelButton[3].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        levelButton[3].setId(DIFF_JYOUKYUU);
        radioDif = new RadioGroup(context);
        radioDif.setOrientation(RadioGroup.VERTICAL);
        radioDif.setGravity(Gravity.LEFT);
        radioDif.addView(levelButton[0]);
        radioDif.addView(levelButton[1]);
        radioDif.addView(levelButton[2]);
        radioDif.addView(levelButton[3]);
        // The initial check runs before the listener is attached, so building the view does not
        // trigger a list update.
        radioDif.check(selected_level);
        radioDif.setOnCheckedChangeListener(this);
        mainLayout.addView(radioDif);
        //
        TextView textDate = new TextView(context);
        textDate.setText("出題日");
        textDate.setPadding(10, 0, 10, 10);
        mainLayout.addView(textDate);
        spinner = new Spinner(context);
        spinner.setPadding(10, 10, 10, 10);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter has to exist before updateList, which clears and refills it.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        // The list is sorted before mapper is built, so mapper's indexes match the sorted order
        // used by getLabel and the start path.
        context.tumelist.SortDown();
        updateList(selected_level);
        spinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setPrompt("問題を選択してください");
        // Restores the last started date position; it is an index into the filtered list for that
        // level.
        spinner.setSelection(selected_date); // Setting the default selection
        mainLayout.addView(spinner);
        //
        setTitle("");
        setButton(DialogInterface.BUTTON_POSITIVE, "開始", onClickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", onClickListener);
        setView(mainLayout,0,0,0,0);
    }

    /**
     * Challenge mode needs context.tumeratelist; if it is still null after waiting, an error text
     * replaces the picker.
     */
    private void setRateTumeView(){
        if(mainLayout != null)mainLayout.removeAllViews();
        else{
            mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // データの読み込みを最大10回（100msずつ）待つ
        int count = 0;
        // Polls at most 10 times with 100 ms sleeps, about one second in total, and blocks the
        // calling thread while it waits.
        while(context.tumeratelist == null)
        {
            if(count++ >= 10)break;
            try{
                Thread.sleep(100);
            }catch(Exception e){}
        }
        addTumeModeView(mainLayout);
        if(context.tumeratelist != null)
        {
            TextView textLevel = new TextView(context);
            textLevel.setText("レベル");
            textLevel.setPadding(10, 0, 10, 10);
            mainLayout.addView(textLevel);
            tumerateText = new TextView(context);
            tumerateText.setTextSize(16);
            tumerateText.setGravity(Gravity.LEFT);
            tumerateText.setText("");
            tumerateText.setPadding(10, 10, 10, 10);
            float density = this.getContext().getResources().getDisplayMetrics().scaledDensity;
            // This picker also receives the dialog itself as a constructor argument.
            numpicker = new NumberPicker(context,this,null,density);
            numpicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            numpicker.setGravity(Gravity.CENTER);
            numpicker.setMaximum(context.config.maxTumeLevel);
            // A stored level of -1 means no level has been chosen yet, so the highest allowed
            // level is offered.
            if(context.ken1view.fetch.qlevel == -1)numpicker.setValue(context.config.maxTumeLevel);
            else numpicker.setValue(context.ken1view.fetch.qlevel);
            mainLayout.addView(numpicker);
            mainLayout.addView(tumerateText);
            // Picks a problem for the first value at once so the time limit and undo text are
            // filled before the user touches the picker.
            updateRateProblem(numpicker.getValue());
            TextView dmy = new TextView(context);
            dmy.setText("");
            // An empty text padded by 48 dp leaves space below the level details.
            dmy.setPadding(10, (int)CytaTia.convertDpToPixel(context,48.0f), 10, 10);
            mainLayout.addView(dmy);
        } else {
            TextView error = new TextView(context);
            error.setText("データの読み込みに失敗したためチャレンジモードを開始できません。アプリを終了してから再起動してください。");
            error.setPadding(10, (int)CytaTia.convertDpToPixel(context,96.0f), 10, 10);
            mainLayout.addView(error);
        }
        setTitle("");
        setButton(DialogInterface.BUTTON_POSITIVE, "開始", onClickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", onClickListener);
        setView(mainLayout);
    }

    /**
     * Each call inflates a new mode row, so rebuilding a view after a mode switch never reuses an
     * old radio group.
     */
    private void addTumeModeView(LinearLayout baseLayout){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        radioLayout = (LinearLayout)inflater.inflate(R.layout.custom_radio_tume, null);
        radioMode = (RadioGroup)radioLayout.findViewById(R.id.threeradio);
        RadioButton [] radButton = {
                (RadioButton)radioLayout.findViewById(R.id.rb_left),
                (RadioButton)radioLayout.findViewById(R.id.rb_center),
                (RadioButton)radioLayout.findViewById(R.id.rb_right)};
        // デイリー・旧方式・チャレンジ
        radButton[0].setId(TUMEMODE_DAILY);
        // Ids are reassigned so that the left, center and right buttons report daily, old and
        // challenge modes in the listener.
        radButton[1].setId(TUMEMODE_OLD);
        radButton[2].setId(TUMEMODE_RATE);
        // Checked before the listener is set, so showing the current mode does not trigger a
        // rebuild.
        radioMode.check(selected_tumeMode); // 現在のモードを選択状態にする
        radioMode.setOnCheckedChangeListener(this);
        // レイアウト構成
        baseLayout.addView(radioLayout);
    }

    /**
     * In daily mode it refills the spinner adapter and mapper for one difficulty; in old mode it
     * ignores the argument and updates the difficulty buttons for the current problem number.
     */
    public void updateList(int _level)
    {
        TumeProblemJSON pList = context.tumelist;
        int num = pList.length;
        if(selected_tumeMode == TUMEMODE_DAILY){
            // Button difficulties start at 0 but list levels are one lower; for example 入門 (id 0)
            // keeps entries whose level is -1 and 中級 (id 2) keeps level 1.
            int dif = _level - 1; // 問題リスト側の難易度に合わせる
            // Sized for the whole list; with list levels 0,1,0 and id 1 chosen, mapper becomes 0,2
            // and the adapter gets two labels.
            mapper = new int[num];
            adapter.clear();
            int id = 0;
            for (int i = 0; i < num; i++)
            {
                if (pList.level[i] == dif)
                {
                    mapper[id] = i;
                    adapter.add(getLabel(i));
                    id++;
                }
            }
        } else if (selected_tumeMode == TUMEMODE_OLD){
            if(levelButton != null && levelButton[3] != null){
                int qid = numpickerDate.getValue();
                // When the upper level does not exist for this number its button is hidden, and if
                // it was checked the selection falls back to 入門.
                if(TumeOldProblemJSON.isJyoukyuuEnabled(qid))
                {
                    levelButton[3].setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the button's space in its row, so the layout does not shift
                    // between problem numbers.
                    levelButton[3].setVisibility(View.INVISIBLE);
                    if(levelButton[3].isChecked())levelButton[DIFF_NYUUMON].setChecked(true);
                }
                for(int lvl = 0 ; lvl < 4 ; lvl++){
                    // A state of 2 gets the solved marker; other states get padding of similar
                    // width so button widths stay steady.
                    int state = context.ken1view.answer.getStateValueOld(qid,lvl);
                    if(state == 2){
                        levelButton[lvl].setText(levelString[lvl] + "（済）");
                    } else {
                        levelButton[lvl].setText(levelString[lvl] + "　　　");
                    }
                }
            }
        }
    }

    /**
     * Chooses a random problem for the level, records its id in fetch.qid and describes its time
     * limit and undo count.
     */
    public void updateRateProblem(int level){
        int qid = fetchRateProblem(level);
        context.ken1view.fetch.qid = qid;
        // When tume_limit2 is -1 only one time limit is shown; otherwise the first move and later
        // moves each get their own limit in seconds.
        String buf = String.format("%s【待ったの使用可能回数】\n",
                context.tumeratelist.tume_limit2[qid] != -1 ?
                String.format("%s 1手目%d秒　2手目以降は1手%d秒\n\n",
                        "\n【制限時間】\n",context.tumeratelist.tume_limit[qid],context.tumeratelist.tume_limit2[qid])
                :String.format("%s %d秒\n\n",
                        "\n【制限時間】\n",context.tumeratelist.tume_limit[qid])
                );
        // An undo count of -1 is shown as unlimited, 0 as forbidden, and any other value as that
        // count.
        if(context.tumeratelist.matta[qid] == -1){
            buf = String.format("%s 無制限\n",buf);
        }else if(context.tumeratelist.matta[qid] == 0){
            buf = String.format("%s 0回(使用禁止)\n",buf);
        }else {
            buf = String.format("%s %d回\n",buf,context.tumeratelist.matta[qid]);
        }
        tumerateText.setText(buf);
    }

    /**
     * Looks up a rating range for the level, then scans from a random start with wraparound for a
     * problem whose rate fits and whose board is loaded; returns -1 when none fits.
     */
    private int fetchRateProblem(int level)
    {
        int levelMin = 0;
        int levelMax = 9999;
        // Level is shifted down by one before indexing; level 3 reads index 2, giving a range of 1
        // to 7.
        level -= 1;
        levelMin = new int [] {  0,
                                 0,  1,  8, 10, 16,
                                26, 47, 72,106,131,
                               154,171,185,194,202,
                               208,218,234,254,270,
                               293,312,337,365,399,
                               430,458,491,517,538,
                               557,582,607,639,671,
                               702,740,772,800,805,
                               814,826,839,856,875,
                               893,913,938,966
                               }[level];
        levelMax = new int [] { 0,
                                0,  7,  9, 15, 25,
                               46, 71,105,130,153,
                               170,184,193,201,207,
                               218,233,253,270,292,
                               312,336,364,398,429,
                               457,490,516,537,556,
                               581,606,638,670,701,
                               739,771,799,804,813,
                               825,838,855,874,892,
                               912,937,965,9999
                               }[level];
        // ランダムな位置から範囲内の問題を探す
        int qid = (int)(Math.random() * 5500.0f);
        // Any qid in range whose board is loaded is returned as is; otherwise the scan goes
        // forward to 5499 and then from 0 up to qid, so each entry is checked.
        int retval = -1;
        if(context.tumeratelist.rate[qid] >= levelMin && context.tumeratelist.rate[qid] <= levelMax && context.tumeratelist.board[qid] != null)return qid;
        for(int i = qid ; i < 5500 ; i ++){
            if(context.tumeratelist.rate[i] >= levelMin && context.tumeratelist.rate[i] <= levelMax && context.tumeratelist.board[i] != null){
                return i;
            }
        }
        for(int i = 0 ; i < qid ; i ++){
            if(context.tumeratelist.rate[i] >= levelMin && context.tumeratelist.rate[i] <= levelMax && context.tumeratelist.board[i] != null){
                return i;
            }
        }
        return retval;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Difficulty changes refresh the daily list; mode changes set the static mode and rebuild
        // the whole content.
        if(group == radioDif){
            if(selected_tumeMode == TUMEMODE_DAILY){
                updateList(checkedId);
            } else if(selected_tumeMode == TUMEMODE_RATE){
                updateRateProblem(checkedId);
            }
        } else if (group == radioMode) {
            // モード切替のRadio
            if(checkedId == TUMEMODE_DAILY){
                selected_tumeMode = checkedId;
                setDailyTumeView();
            } else if(checkedId == TUMEMODE_OLD) {
                selected_tumeMode = checkedId;
                setOldTumeView();
            } else if(checkedId == TUMEMODE_RATE) {
                selected_tumeMode = checkedId;
                setRateTumeView();
            }
        }
    }

    /**
     * Turns the first six date characters into a year with "20" in front, a month and a day, and
     * needs at least six characters; the stored answer data for the problem key is then appended.
     */
    private String getLabel(int i){
        String date = context.tumelist.date[i];
        String s = "20" + date.substring(0,2) + "年" + date.substring(2,4) + "月" + date.substring(4,6) + "日";
        return s + context.ken1view.answer.getData(context.tumelist.key[i]);
    }

    /**
     * Static, so it can also be called without this dialog to resume old problems; it sets the
     * static mode and level so the next dialog opens in old mode at that level.
     */
    public static void startOldProblem(CytaTia context,int level,int qid,boolean resume){

        context.coin.setType(CoinManager.TYPE_TUME);
        int startId = 0;
        if(!resume){ // 指定された問題番号を使う
            // With resume false, the given number is used as is and never scanned.
            startId = qid;
        } else {
            // 未解決の最初の問題を探す
            while(startId < NUM_PROBLEMS &&
                ( context.ken1view.answer.getStateValueOld(startId,level) == 2 ||
                    (level == DIFF_JYOUKYUU && !TumeOldProblemJSON.isJyoukyuuEnabled(startId)))) {
                // The scan from 0 skips problems already in state 2 at this level and, for the
                // upper level, numbers where that level is disabled; if problems 0 and 1 are
                // solved it stops at 2.
                startId++;
            }
            // When every problem is skipped, the last number is used so the key lookup stays in
            // range.
            if(startId == NUM_PROBLEMS)startId = NUM_PROBLEMS - 1;
        }
        context.ken1view.fetch.qname = TumeOldProblemJSON.getProblemKey(startId,level);
        selected_tumeMode = TUMEMODE_OLD;
        // Saved in config, so the next old-mode picker starts at this number.
        context.config.problemSelectTume = startId;
        selected_level = level;
        // A player with no coins who has not tried this problem before gets the lack-of-coin
        // dialog instead of the problem.
        if(context.coin.getCoinNum() <= 0 &&
                context.ken1view.answer.isFirstOldProblemChallenge(context.ken1view.fetch.qname)){
            // dialog表示して終了
            context.layout_result.displayLackofCoinDialog(ResultLayout.REWARD_FROM_LACKOFCOIN);
        } else {
            // The old problem set is read from a raw resource with Java deserialization once and
            // cached on the activity; a failure is only logged.
            if(context.tumeold == null){
                try {
                    InputStream is = context.getResources().openRawResource(R.raw.tumeold);
                    ObjectInputStream in = new ObjectInputStream(is);
                    context.tumeold = (TumeOldProblemJSON)in.readObject();
                    in.close();
                } catch(Exception e){
                    Log.e("tumeold", e.toString());
                }
            }
            // A null set after loading means it failed, so a toast is shown instead of starting
            // the task.
            if(context.tumeold == null){
                Toast.makeText(context,"問題の読み込み処理に失敗しました",Toast.LENGTH_SHORT).show();
            } else {
                TumeShogiTask tumetask = new TumeShogiTask(context,2,context.ken1view.fetch.qname);
                tumetask.execute(new Long[] {0L});
            }
        }
    }

    /**
     * Returns the index of the first checked button, or 入門 when none is checked.
     */
    private int getSelectedLevel(){
        int ret = DIFF_NYUUMON;

        for(int i = 0 ; i < 4 ; i ++){
            if(levelButton[i].isChecked()){
                ret = i;
                break;
            }
        }
        return ret;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        // Uncheck events are ignored, which also stops the recursion from the setChecked(false)
        // calls below.
        if(!isChecked)return;
        int target = -1;
        for(int i = 0 ; i < 4 ; i ++){
            if(levelButton[i] != null && levelButton[i] == buttonView){
                target = i;
                break;
            }
        }
        // Events from buttons outside levelButton are ignored.
        if(target == -1)return;
        for(int i = 0 ; i < 4 ; i++){
            if(levelButton[i] != null){
                if(i == target){
                    // Setting the target again is harmless because it is already checked; the
                    // others are cleared, so only one difficulty stays checked across both rows.
                    levelButton[i].setChecked(true);
                } else {
                    levelButton[i].setChecked(false);
                }
            }
        }
    }
}
