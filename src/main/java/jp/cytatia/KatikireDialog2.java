/*
 * Builds the dialog that starts a KatikireShogiTask in one of two modes: a daily mode that picks a
 * dated problem from context.katilist, and an old-problem mode that picks a problem number with a
 * number picker and costs play coins. The constructor builds the view for the mode stored in the
 * static selected_katikireMode. The radio group rebuilds the same mainLayout in place whenever the
 * mode changes. updateList either fills the date list or relabels the level list with per-level
 * answer data from k_answer. A single button listener serves both modes and starts the game, opens
 * a board page in a browser, or shows the end message. startOldProblem is static and needs only
 * the CytaTia instance, so it also starts or resumes old problems without a dialog.
 */
package jp.cytatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.ObjectInputStream;

import jp.cytatia.common.KatikireOldProblemJSON;

import net.technologichron.manacalc.NumberPickerDate;

/**
 * Listens to its own mode radio group so that switching modes rebuilds the dialog body without
 * creating a new dialog.
 */
public class KatikireDialog2 extends AlertDialog implements DialogInterface, RadioGroup.OnCheckedChangeListener {
    /**
     * These mode values double as the ids given to the two radio buttons, so a checked id can be
     * compared directly with the stored mode.
     */
    private static final int KATIKIREMODE_DAILY=1;
    private static final int KATIKIREMODE_OLD  =2;

    /**
     * The spinner rows are in this order, and getLevel maps row 0 to COM level -1 and row i (i ≥
     * 1) to level i.
     */
    private String[] lvMode2={"覚えたて","レベル０","レベル１","レベル２","レベル３","レベル４","レベル５"};
    /**
     * Static, so the last chosen spinner row and mode carry over to the next dialog instance.
     */
    private static int selected_date       =0;
    private static int selected_katikireMode=KATIKIREMODE_DAILY;
    /**
     * The count of old problems; it is the picker maximum and the upper bound of the resume scan.
     */
    private static int NUM_PROBLEMS=2130;

    private CytaTia        context      = null;
    private LinearLayout     mainLayout   = null;
    private LinearLayout     radioLayout  = null;
    private RadioGroup       radioMode    = null;
    private NumberPickerDate numpicker    = null;
    private Spinner          spinner_level= null;
    private Spinner          spinner_date = null;
    private ArrayAdapter<String> adapter_level = null;
    private ArrayAdapter<String> adapter_date  = null;
    private Button           rewardButton = null;

    /**
     * Maps a row of the date spinner to an index in context.katilist, because only entries with
     * level 1 are listed.
     */
    private int[] mapper=null;

    /**
     * The parent must be the CytaTia activity, because the cast throws otherwise.
     */
    public KatikireDialog2(Context parent) {
        super(parent);
        context=(CytaTia)parent;

        // Back cannot close the dialog, so one of the three buttons must be used.
        setCancelable(false);

        // The coin type is set before either view is built, so the coin count shown in old mode
        // reflects the katikire type.
        context.coin.setType(CoinManager.TYPE_KATIKIRE);

        if(selected_katikireMode==KATIKIREMODE_OLD) setOldKatikireView();
        else                                        setDailyKatikireView();

        //////////////////////////////////////////////////////////////
        // Android 9 以上に対応
        //////////////////////////////////////////////////////////////
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            CytaTia.FixAlertDialogButton(this);
        }
    }

    private void setDailyKatikireView() {
        // When the dialog is rebuilt after a mode switch, the existing layout is emptied and
        // reused; on the first build a new one is created.
        if(mainLayout!=null) mainLayout.removeAllViews();
        else{
            // レイアウトの設定
            mainLayout=new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        addKatikireModeView(mainLayout);

        // 相手の強さの選択欄の作成
        TextView tv2=new TextView(context);
        tv2.setText("COMの強さ");
        tv2.setPadding(10,0,10,10);
        mainLayout.addView(tv2);

        // スピナーの作成
        spinner_level = new Spinner(context);
        spinner_level.setPadding(10, 10, 10, 10);
        spinner_level.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        adapter_level = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        for (int i = 0; i < lvMode2.length; i++) {
            adapter_level.add(lvMode2[i]);
        }
        spinner_level.setAdapter(adapter_level);
        adapter_level.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_level.setPrompt("COMの強さを選択して下さい。");
        // The config stores getLevel's result minus one, so -2 means level -1 (row 0), and a
        // stored 2 means level 3, which is row 3. Out-of-range values fall back to row 1.
        int lvn=context.config.comLevelSelectKati;
        if(lvn==-2)  spinner_level.setSelection(0);
        else{
            if(lvn>=0&&lvn<lvMode2.length) spinner_level.setSelection(lvn+1);
            else spinner_level.setSelection(1);
        }
        // Changing the COM level rebuilds the date labels so that their appended answer data
        // matches the chosen level.
        spinner_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner_level=(Spinner)parent;
                String item = spinner_level.getSelectedItem().toString();
                int level=getLevel(item,lvMode2);
                updateList(level);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mainLayout.addView(spinner_level);

        // 問題の選択欄の作成
        TextView tv=new TextView(context);
        tv.setText("出題日");
        tv.setPadding(10,0,10,10);
        mainLayout.addView(tv);

        // スピナーの作成
        spinner_date = new Spinner(context);
        spinner_date.setPadding(10, 10, 10, 10);
        spinner_date.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // The date adapter must exist before updateList is called, because updateList clears and
        // refills it.
        adapter_date = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        // The list is sorted before updateList builds mapper, so mapper indices refer to the
        // sorted order.
        context.katilist.SortDown();
        String item = spinner_level.getSelectedItem().toString();
        int level=getLevel(item,lvMode2);
        updateList(level);
        spinner_date.setAdapter(adapter_date);
        adapter_date.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_date.setPrompt("問題を選択してください");
        // This restores the row saved by the start button, which is a spinner row and not a
        // katilist index.
        spinner_date.setSelection(selected_date);
        mainLayout.addView(spinner_date);

        // 下部の余白用テキストビュー
        TextView tv3=new TextView(context);
        tv3.setText("");
        tv3.setPadding(10, (int)CytaTia.convertDpToPixel(context, 48.0f), 10, 10);
        mainLayout.addView(tv3);

        // ダイアログの作成
        setTitle("");
        // setButton is the positive button, setButton3 the neutral one and setButton2 the negative
        // one, and onClickListener dispatches on these.
        setButton("開始",onClickListener);
        setButton3("キャンセル",onClickListener);
        setButton2("掲示板",onClickListener);
        setView(mainLayout, 0, 0, 0, 0);
    }

    private void setOldKatikireView() {
        if(mainLayout!=null) mainLayout.removeAllViews();
        else{
            // レイアウトの設定
            mainLayout=new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        addKatikireModeView(mainLayout);

        // 問題番号
        TextView tv1=new TextView(context);
        tv1.setText("問題番号");
        tv1.setPadding(10,0,10,10);
        mainLayout.addView(tv1);

        // 問題番号選択の作成
        float scale=getContext().getResources().getDisplayMetrics().scaledDensity;
        numpicker = new NumberPickerDate(context, null, scale);
        // The picker keeps a reference back to this dialog.
        numpicker.katidialog=this;
        numpicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        numpicker.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Problem numbers are limited to NUM_PROBLEMS, which keeps them within the range the
        // resume scan in startOldProblem covers.
        numpicker.setMaximum(NUM_PROBLEMS);
        numpicker.setValue(context.config.problemSelectKati);
        mainLayout.addView(numpicker);

        // 相手の強さの選択欄の作成
        TextView tv2=new TextView(context);
        tv2.setText("COMの強さ");
        tv2.setPadding(10,50,10,10);
        mainLayout.addView(tv2);

        // スピナーの作成
        spinner_level = new Spinner(context);
        spinner_level.setPadding(10, 10, 10, 10);
        spinner_level.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        adapter_level = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        for (int i = 0; i < lvMode2.length; i++) {
            adapter_level.add(lvMode2[i]);
        }
        spinner_level.setAdapter(adapter_level);
        adapter_level.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_level.setPrompt("COMの強さを選択して下さい。");
        int lvn=context.config.comLevelSelectKati;
        // This uses the same stored-level encoding as the daily view: -2 selects row 0, 0 to 6
        // select the next row up, and anything else selects row 1.
        if(lvn==-2)  spinner_level.setSelection(0);
        else{
            if(lvn>=0&&lvn<lvMode2.length){
                spinner_level.setSelection(lvn+1);
            }
            else spinner_level.setSelection(1);
        }
        mainLayout.addView(spinner_level);

        // プレイ用コイン部分の作成
        TextView tv3=new TextView(context);
        tv3.setText("プレイ用コイン");
        tv3.setPadding(10,20,10,10);
        mainLayout.addView(tv3);

        LinearLayout coinLayout=new LinearLayout(context);
        coinLayout.setOrientation(LinearLayout.HORIZONTAL);
        coinLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        // コイン画像の表示
        ImageView imgview=new ImageView(context);
        int size_sp=(int)CytaTia.convertDpToPixel(context,50);
        imgview.setImageResource(R.drawable.gold);
        imgview.setPadding(10, 0, 10, 10);
        imgview.setLayoutParams(new ViewGroup.LayoutParams(size_sp,size_sp));
        coinLayout.addView(imgview);

        // コイン枚数の表示
        TextView tvc=new TextView(context);
        tvc.setText("×" + context.coin.getCoinString());
        tvc.setPadding(10, 0, 30, 10);
        tvc.setGravity(Gravity.CENTER_VERTICAL);
        tvc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        coinLayout.addView(tvc);

        // 動画を視聴してコインを獲得
        rewardButton = new Button(context);
        rewardButton.setBackgroundResource(R.drawable.custombutton);
        int h = (int) CytaTia.convertDpToPixel(context, 40.0f);
        rewardButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h));
        rewardButton.setTextColor(Color.WHITE);
        rewardButton.setTypeface(Typeface.DEFAULT_BOLD);
        rewardButton.setText("動画を視聴してコイン獲得");
        rewardButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
            // The dialog is closed before the lack-of-coin dialog opens, so the two are never
            // shown together.
            dismiss();
            context.layout_result.displayLackofCoinDialog(ResultLayout.REWARD_FROM_BUTTONCLICK);
        }});
        coinLayout.addView(rewardButton);

        // The reward button appears only when fewer than 10 coins remain and the API level is
        // Jelly Bean or later.
        if (context.coin.getCoinNum() < 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rewardButton.setVisibility(View.VISIBLE);
        } else {
            rewardButton.setVisibility(View.GONE);
        }

        mainLayout.addView(coinLayout);
        // In old mode the argument is ignored. The picker has to exist before this call, because
        // the level labels are built from its current problem number.
        updateList(-999);

        // ダイアログの作成
        setTitle("");
        setButton("開始",onClickListener);
        setButton3("キャンセル",onClickListener);
        setButton2("掲示板",onClickListener);
        setView(mainLayout, 0, 0, 0, 0);
    }

    private void addKatikireModeView(LinearLayout parent){
        // モード選択ラジオボタンの作成
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh radio group and replaces radioMode, so a mode switch leaves
        // only the newest group active.
        radioLayout = (LinearLayout)inflater.inflate(R.layout.custom_radio_katikire, null);
        radioMode=(RadioGroup)radioLayout.findViewById(R.id.tworadio);
        RadioButton rb1=(RadioButton)radioLayout.findViewById(R.id.rb_left);
        RadioButton rb2=(RadioButton)radioLayout.findViewById(R.id.rb_right);
        // Overwriting the inflated ids with the mode constants lets check() and onCheckedChanged
        // work with the mode values directly.
        rb1.setId(KATIKIREMODE_DAILY);
        rb2.setId(KATIKIREMODE_OLD  );
        radioMode.check(selected_katikireMode);
        radioMode.setOnCheckedChangeListener(this);
        parent.addView(radioLayout);
    }

    private DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) {
        // The stored mode, not the radio state, decides which branch runs. It always matches the
        // view, because onCheckedChanged updates both together.
        if(selected_katikireMode==KATIKIREMODE_OLD){
            if(which==AlertDialog.BUTTON_POSITIVE){
                // コンピュータの強さを取得
                String item = spinner_level.getSelectedItem().toString();
                int clevel=getLevel(item,lvMode2);

                int qnumber=numpicker.getValue();
                startOldProblem(context,clevel, qnumber,false);
            }
            else if(which==AlertDialog.BUTTON_NEGATIVE){
                // コンピュータの強さを取得
                String item = spinner_level.getSelectedItem().toString();
                int clevel=getLevel(item,lvMode2);

                context.config.problemSelectKati=numpicker.getValue();
                // Before opening the board, the current problem and level are saved in the same
                // encoding startOldProblem uses, so the next dialog reopens on them.
                context.config.comLevelSelectKati=clevel-1;
                String key=KatikireOldProblemJSON.getBBSKey(numpicker.getValue());
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse ("https://board.example/bbs/?key="+key)));
            }
            else if(which==AlertDialog.BUTTON_NEUTRAL){
                // The neutral button only shows the end message again when the game has ended;
                // otherwise it just closes the dialog.
                if(context.gameStatus==CytaTia.GAME_END) context.layout_result.showEndMessage(context.dlgString);
            }
        }
        else{
            if(which==AlertDialog.BUTTON_POSITIVE){
                // コンピュータの強さを取得
                String item = spinner_level.getSelectedItem().toString();
                int clevel=getLevel(item,lvMode2);

                // 一覧の中から問題を取得
                if(spinner_date.getCount()==0) return;
                // ArrayAdapter ids are row positions. The clamp keeps the row inside mapper, which
                // is sized to the whole katilist rather than to the listed count.
                int position=(int)spinner_date.getSelectedItemId();
                if(position<0) position=0;
                if(position>=mapper.length) position=mapper.length-1;
                // The spinner row is saved before it is mapped, because the row is what
                // setSelection restores.
                selected_date=position;
                context.config.comLevelSelectKati=clevel-1;
                position=mapper[position];
                context.ken1view.fetch.qname=context.katilist.key[position];
                // Mode 0 starts a daily problem, identified by the katilist key just stored in
                // fetch.qname.
                new KatikireShogiTask(context,0,context.ken1view.fetch.qname, clevel).execute(new Long[]{Long.valueOf(0)});
            }
            else if(which==AlertDialog.BUTTON_NEUTRAL){
                if(context.gameStatus==CytaTia.GAME_END) context.layout_result.showEndMessage(context.dlgString);
            }
            else if(which==AlertDialog.BUTTON_NEGATIVE){
                // 選択された問題の取得
                if(spinner_date.getCount()==0) return;
                int position=(int)spinner_date.getSelectedItemId();
                if(position<0) position=0;
                if(position>=mapper.length) position=mapper.length-1;
                position=mapper[position];

                // The board key for a daily problem is a fixed prefix followed by the date string
                // of the mapped entry.
                String key="KATI31"+context.katilist.date[position];
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse ("https://board.example/bbs/?key="+key)));
            }
        }
    }};

    /**
     * Matching uses substring search, so labels carrying appended answer data, as in old mode,
     * still resolve to their level.
     */
    private int getLevel(String item,String[] level){
        int ret     =1;
        if     (item.indexOf(level[0])!=-1) ret=-1;
        else if(item.indexOf(level[1])!=-1) ret=1;
        else if(item.indexOf(level[2])!=-1) ret=2;
        else if(item.indexOf(level[3])!=-1) ret=3;
        else if(item.indexOf(level[4])!=-1) ret=4;
        else if(item.indexOf(level[5])!=-1) ret=5;
        else if(item.indexOf(level[6])!=-1) ret=6;
        else if(item.indexOf(level[7])!=-1) ret=7;
        return ret;
    }

    /**
     * In daily mode, the listed rows are the entries whose level is 1, in katilist order. For
     * example, if only entries 0 and 2 qualify, mapper starts [0, 2] and the spinner shows two
     * rows.
     */
    public void updateList(int level){
        if(selected_katikireMode==KATIKIREMODE_DAILY){
            int count=0;

            mapper =new int[context.katilist.length];
            adapter_date.clear();
            for(int i=0;i<context.katilist.length;i++){
                if(context.katilist.level[i]==1){
                    mapper[count]=i;
                    adapter_date.add(getLabel(i , level));
                    count++;
                }
            }
        }
        else if(adapter_level!=null){
            adapter_level.clear();
            for(int i=0;i<lvMode2.length;i++) {
                // getLevel on the plain label gives that row's level, which selects the answer
                // data appended to the label.
                int lv=getLevel(lvMode2[i],lvMode2);
                String key=KatikireOldProblemJSON.getProblemKey(numpicker.getValue());
                adapter_level.add(lvMode2[i]+context.ken1view.k_answer.getData(key,lv));
            }
        }
    }

    private String getLabel(int position, int level){
        String label=context.katilist.date[position];
        // The date string is read as six characters: the first two are the year after "20", the
        // next two the month and the last two the day. The label then gets the answer data for the
        // chosen level appended.
        String mes=("20"+label.substring(0,2)+"年"+label.substring(2,4)+"月"+label.substring(4,6)+"日");
        mes+=context.ken1view.k_answer.getData(context.katilist.key[position],level);
        return mes;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the group currently shown is handled, and the mode is stored before the view is
        // rebuilt, because the rebuild and updateList read it.
        if(group==radioMode){
            if(checkedId==KATIKIREMODE_DAILY){
                KatikireDialog2.selected_katikireMode=checkedId;
                setDailyKatikireView();
            }
            else if(checkedId==KATIKIREMODE_OLD){
                KatikireDialog2.selected_katikireMode=checkedId;
                setOldKatikireView();
            }
        }
    }

    /**
     * With resume true, the given qnumber is ignored and replaced by the first problem whose state
     * at clevel is not 2. If every problem has state 2, the last problem is used: with
     * NUM_PROBLEMS at 2130, that is 2129.
     */
    public static void startOldProblem(CytaTia cytatia,int clevel,int qnumber,boolean resume){
        cytatia.coin.setType(CoinManager.TYPE_KATIKIRE);


        if (resume) {
            qnumber = 0;
            while (qnumber < NUM_PROBLEMS) {
                if (cytatia.ken1view.k_answer.getStateValueOld(qnumber, clevel) != 2) {
                    break;
                }
                qnumber++;
            }
            if (qnumber == NUM_PROBLEMS) qnumber = NUM_PROBLEMS - 1;
        }


        // 問題の名前の取得
        cytatia.ken1view.fetch.qname = KatikireOldProblemJSON.getProblemKey(qnumber);

        ////////////////////////////////////////////////////////////////
        // 選択内容を設定に保存
        ////////////////////////////////////////////////////////////////
        KatikireDialog2.selected_katikireMode=KATIKIREMODE_OLD;
        cytatia.config.problemSelectKati=qnumber;
        cytatia.config.comLevelSelectKati=clevel-1;

        ////////////////////////////////////////////////////////////////
        // コインが無く、初回プレイの場合はコインがないことを表示
        ////////////////////////////////////////////////////////////////
        if (cytatia.coin.getCoinNum()<=0&&cytatia.ken1view.k_answer.isFirstOldProblemChallenge(cytatia.ken1view.fetch.qname)){
            cytatia.layout_result.displayLackofCoinDialog(ResultLayout.REWARD_FROM_LACKOFCOIN);
            return;
        }

        ////////////////////////////////////////////////////////////////
        // 過去問題データが未読み込みなら読み込む
        ////////////////////////////////////////////////////////////////
        if (cytatia.katiold == null) {
            try {
                InputStream is = cytatia.getResources().openRawResource(R.raw.katikireold);
                ObjectInputStream ois = new ObjectInputStream(is);
                cytatia.katiold = (KatikireOldProblemJSON) ois.readObject();
                ois.close();
            } catch (Exception e) {
            }
        }
        if (cytatia.katiold == null) {
            Toast.makeText(cytatia, "問題の読み込み処理に失敗しました", Toast.LENGTH_SHORT).show();
            return;
        }

        /////////////////////////////////////////////////////////
        // 過去問題の開始
        /////////////////////////////////////////////////////////
        new KatikireShogiTask(cytatia, 2, cytatia.ken1view.fetch.qname, clevel).execute(new Long[]{Long.valueOf(2L)});
    }
}
