/*
 * Main activity of a shogi app that builds its whole screen in code and switches between the title
 * menu, the game board, replay and the result overlay. layout_main holds the ad web view, header,
 * board view and menu grid. The title screen, kifu list, result overlay and (in one build) the
 * title banner are stacked over it with addContentView. Almost every handler reads or changes the
 * shared CytaTiaView held in ken1view, whose fetch.status and mode flags decide what setMenuState
 * shows. Game state is saved to a Parcelable on rotation and to a private resume file on pause,
 * and onCreate rebuilds a game from the former through clickGameStart.
 */
package jp.cytatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import jp.cytatia.ad.AdBannerWithLayout;
import jp.cytatia.ad.AdCommon;
import jp.cytatia.ad.AdFullScreen;
import jp.cytatia.common.KatikireOldProblemJSON;
import jp.cytatia.common.TumeOldProblemJSON;
import jp.cytatia.common.TumeRateProblemJSON;
import jp.cytatia.search.BannData;
import jp.cytatia.search.KihuList;

import net.arnx.jsonic.JSON;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//--------------------------------------------------
//	メインアクティビティ
//--------------------------------------------------
public class CytaTia extends Activity implements View.OnClickListener {
	/**
	 * Black header row built by makeHeaderLayout: icon, mode text, move text and a progress
	 * spinner; it is appended to layout_main after the web view container.
	 */
	private LinearLayout	layout_header = null;
	/**
	 * Indeterminate spinner at the right end of the header, created GONE and toggled through
	 * setProgressBarVisiblity.
	 */
	public	ProgressBar	progressBar = null;
	/**
	 * Root vertical layout given to setContentView; the top-to-bottom order of its children is the
	 * on-screen order, so code that inserts children must keep that order in mind.
	 */
	private LinearLayout	layout_main  = null;
	/**
	 * Title menu overlay added with addContentView on top of layout_main; hidden whenever
	 * setMenuState shows a game.
	 */
	private LinearLayout	layout_title = null;
	/**
	 * Holds the menu grid: weighted filler (invisible) on the title screen, wrap-content strip
	 * under the board when config.under_menu is set.
	 */
	private LinearLayout	layout_grid = null;
	/**
	 * Holds ken1view and takes the weighted space of layout_main while a game is shown.
	 */
	private LinearLayout	layout_game  = null;
    /**
     * Result overlay; while it is visible onClick returns early and onPrepareOptionsMenu shows no
     * menu.
     */
    public 	ResultLayout	layout_result = null;
    /**
     * Problem list read from file when the title button for it is pressed; a null result starts a
     * TumeShogiTask instead of opening the dialog.
     */
    public  TumeProblemJSON			tumelist = null;
    /**
     * Same pattern as tumelist for the other problem type: null starts a KatikireShogiTask,
     * otherwise KatikireDialog2 opens.
     */
    public 	KatikireProblemJSON		katilist = null;
    public 	TumeRateProblemJSON		tumeratelist = null;
    public 	KatikireOldProblemJSON	katiold = null;
    public 	TumeOldProblemJSON		tumeold = null;

    /**
     * Container for the ad web view; it exists from onCreate on, while webview itself is only
     * created by a Runnable posted to the main looper, so code that touches webview checks it for
     * null first.
     */
    private LinearLayout	webviewLayout = null;
    private WebView  webview = null;

    private LinearLayout 	mAdTitleScreen = null; // バナー広告レイアウト(タイトル画面)
    private LinearLayout 	mAdGameScreen = null;  // バナー広告レイアウト(ゲーム画面)

    // Header部分のテキスト表示、再表示用
    private ImageView		mHeaderImage = null;
    /**
     * Left header text: app name on the title, otherwise the mode label that setHeaderText builds.
     */
    private TextView		mHeaderLeftText = null;
    /**
     * Right header text: move number and move, countdown or blank, set by setHeaderText; weight 1
     * lets it fill the row.
     */
    private TextView		mHeaderRightText = null;

    // 棋譜一覧
	public	KihuListLayout	layout_kihu = null;
	/**
	 * True when the display is under 800 px tall or not over 3.5 inches diagonal; on such screens
	 * switchLayout never shows the game-screen banner.
	 */
	private	boolean		bNarrowScreen = false;

	/**
	 * Central board view shared by nearly every method; its kihu, bann and fetch fields carry the
	 * game. fetch.status values used here: 0 title, 1 playing, 2 a state that a touch release
	 * cancels, 5 COM thinking (options menu ignored), 7 replay.
	 */
	public	CytaTiaView	ken1view = null;
    /**
     * Menu grid that handles its own item clicks, long clicks and touches, and carries Matta and
     * GiveUp for the options menu.
     */
    public  MenuGridView	grid = null;
    /**
     * Side menu whose sliding setMenuState enables only on the title screen.
     */
    private MenuSliding		sliding = null;
    /**
     * Receives every lifecycle and back-press callback; built after the result layout because it
     * takes layout_result.reward.
     */
    public  RewardController	rewardController = null;

    /**
     * Title buttons built in makeTitleScreenLayout: index 0 new game, 1 resume (shown only when a
     * resume file decodes), 2 and 3 the two problem types; onClick matches clicks against these
     * slots.
     */
    public  ImageButton[]  	button_menu = null; // タイトル
    /**
     * Secondary title buttons; slot 0 is a link button that is created hidden.
     */
    public  Button[]  		button_menu2 = null; // タイトル
    /**
     * Swipe-icon button on the title screen whose click toggles the sliding menu.
     */
    private ImageButton		toConfig = null;

    /**
     * Full-screen ad created in onCreate outside test builds and shown by fullScreenAdProc.
     */
    private AdFullScreen		adFull = null;
    private AdBannerWithLayout	adBannerTitle = null;
    private AdBannerWithLayout	adBannerGame = null;
    /**
     * Resume data decoded by readResumeFile and passed to resumeGame when the resume button is
     * tapped.
     */
    private ResumeJSON			resume = null;

	/**
	 * Settings read from file in onCreate, written back in onPause and on the back key, and
	 * re-read when the settings activity returns RESULT_OK.
	 */
	public  ConfigDataJSON		config = null;
	/**
	 * Coin manager whose type is set from the restored game's mode flags in onCreate.
	 */
	public 	CoinManager			coin = null;
	public  DBHelper			dbHelper = null;
	public  SQLiteDatabase		db = null;
	/**
	 * Snapshot filled by onSaveInstanceState and read back in onCreate; when there is no saved
	 * state a fresh instance is created so clickGameStart and later saves have an object to use.
	 */
	private CytaTiaPercelable percelable = null;

    /**
     * Static handle to the running activity, set first thing in onCreate and cleared in onDestroy;
     * confirmEdit uses it for its toast.
     */
    public  static Activity activity;
	private static final String TAG = "CytaTia";

	private static final int	BUTTON_SIZE_ICON_DP = 5;
	// ヘッダーに使用する文字サイズ（dp）
	private static final int	FONT_SIZE_HEADER_BASE = 14;
	/**
	 * Header font size in sp chosen by makeHeaderLayout: 14 below 7 inches, 14 * 3 / 2 = 21 from 7
	 * inches up; setHeaderText reuses it.
	 */
	private static       int	FONT_SIZE_HEADER_USE  = FONT_SIZE_HEADER_BASE;
	// アイコン Image Button 設定
	private static final int	IMAGE_BUTTON_HEIGHT_DP		= 50;
	private static final int	IMAGE_BUTTON_HEIGHT_DP_V2	= 38;

	/**
	 * Options menu item ids, shared by onPrepareOptionsMenu when adding items and
	 * onOptionsItemSelected when dispatching them.
	 */
	private static final int MENU_ITEM_MATTA = 4;
	private static final int MENU_ITEM_HINT	 = 5;
	private static final int MENU_ITEM_COMSIJI = 13;
	private static final int MENU_ITEM_KATIBBS = 15;
	private static final int MENU_ITEM_RESIGN = 16;
	private static final int MENU_ITEM_GIVEUP = 17;
	/**
	 * Time of the last accepted title click in milliseconds, used by onClick to drop clicks closer
	 * than 500 ms.
	 */
	public  static long   click_time = 0;
	/**
	 * Result message shown at game end; saved with the instance state and shown again when a
	 * finished game is restored.
	 */
	public	String dlgString;
	/**
	 * One of the GAME_* values; onCreate calls clickGameStart to rebuild a game only when the
	 * restored value is not GAME_INIT.
	 */
	public	int gameStatus;
	// ゲーム状態
	public static final int GAME_START = 0;
	public static final int GAME_INIT  = 1;
	public static final int GAME_PLAYING = 2;
	public static final int GAME_END = 3;
	/**
	 * Only written into the saved state; on restore it makes clickGameStart switch to replay
	 * (status 7) and set GAME_END.
	 */
	public static final int GAME_PLAYKIHU = 4;
	// 各ゲームメニュー判別値
	public static final int GAME_RESTART = 1;
	public static final int OTHER_APPLICATION = 0;
	public static final int TIME_ATTACK = 1;
	public static final int EASY_SHOGI = 2;
	public static final int REVERSI = 3;
	public static final int OTHER_GAME = 4;
	public static final int TUME_START = 2;
	public static final int KATIKIRE_START = 3;

	// サブアクティビティのリクエストコード
	public static final int ACTIVITY_CONFIG = 1;
	public static final int ACTIVITY_KIHULOAD = 2;
	public static final int ACTIVITY_KIHUDELETE = 3;

	// ビルド種別などのフラグ
	public static boolean bUseKIFLoad    = true;
	public static boolean bUseChartBoost = false;
	public static boolean bUseMaio       = false;
	public static boolean bUseDB         = true;
	public static boolean bTest    		 = false;

	public static boolean bTaisen  		 = false;
	/**
	 * Selects the alternate store build: other ptype string, fixed ad slot names, a different
	 * reward ad provider and no rating dialog.
	 */
	public static boolean bKindle  		 = false;

	/**
	 * Endpoint constants; GAE_MYAD_URL is formatted with a ptype string, the configured adtype and
	 * a scale, and GAE_MYAD_URL_CLICK with a ptype and adtype.
	 */
	public static final String KIFULINK_REGIST_URL			= "https://game-site.example/misc/regist_problem.php";
	public static final String TWEET_REGIST_URL		        = "https://game-site.example/misc/regist_tweet.php";
	public static final String TWEET_VIEW_URL		        = "https://game-site.example/bbs/board/?key=";
	public static final String PTYPE_ANDROID				= "android1";
	public static final String PTYPE_KINDLE					= "android2";
	public static final String ENDGAME_URL					= "https://ad-server.example/ad?runid=1";
	public static final String ENDGAME_URL_KINDLE			= "https://game-site.example/adlink/link_and_ama_icon.html";
	public static final String OTHER_APP_URL_SHOGI			= "https://game-site.example/adlink/link_andS.html";
	public static final String GAE_MYAD_URL_CLICK		    = "https://ad-server.example/myad?ptype=%s&adtype=%d&version=2&jump=1";
	public static final String GAE_MYAD_URL					= "https://ad-server.example/myad?ptype=%s&adtype=%d&version=2&scale=%d";
	public static final String GAE_ADCOUNTUP_AND			= "https://ad-server.example/myad?ptype=android1&adtype=-1&version=2&jump=1";
	public static final String GAE_URL				        = "https://ad-server.example/guestbook";
    public static final String GAE_URL_DOWN					= "https://ad-server.example/download";

    /**
     * Page title the ad page must report when loaded; any other non-null title makes
     * MyWebViewClient hide the web view and clear myAdSuccess.
     */
    public static final String ADBANNER_TITLE				= "ken1ad";
    /**
     * Resume file name in app-private storage, written by writeResumeFile and removed when the
     * resume button is used.
     */
    public static final String RESUME_PATH   				= "resume.bin";
    /**
     * Version stamped into new resume files; readResumeFile also accepts version 1, resetting teai
     * to 0, and rejects every other value.
     */
    public static final int  RESUME_FILE_VERSION			= 2;
    public static final int  MAX_TUMERATE_LEVEL				= 50;

    // SWIPE設定
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector mGestureDetector;

    static {
        // If the native library cannot be loaded the error is swallowed so the activity can still
        // start; the native methods then throw when called, which onDestroy catches around
        // freeNDK.
        try {
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {

        }
    }

    /**
     * Native engine entry points bound to the library loaded in the static block.
     */
    public native int    initNDK(AssetManager mgr,String dirPath);
    public native String search(String str);
    public native void   stopSearch();
    public native boolean isReadyNDK();
    public native void    freeNDK();

    /**
     * Swipe handler used only in replay, analysis and answer modes (see dispatchTouchEvent).
     * Example: a finger moving from x=500 to x=300 at -800 px/s moves 200 px left, over the 120 px
     * limit, so the kifu list is hidden; the mirror-image fling opens it.
     */
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
			try {
				if((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// 棋譜一覧左スワイプ削除
					layout_kihu.setVisibility(View.GONE);
				}else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// 棋譜一覧右スワイプ追加
					layout_kihu.visibleLayout(ken1view);
					// Opens the kifu list for the current board and scrolls it to the current
					// move; nowtesuu counts from 1 while the list index counts from 0.
					layout_kihu.refreshView(ken1view.kihu.nowtesuu-1);
				}
			} catch (Exception e) {
				// Any exception raised while handling the fling is swallowed; the listener reports
				// false in every case.
				return false;
			}
			return false;
		}
	};
	// --------------------------------------------
	// 休止
	// --------------------------------------------
	@Override
    public void onPause(){
		// The game is written to the resume file only while it is marked resumable; write errors
		// are ignored so pausing always goes on to save settings.
		if(ken1view.isresume){
			try {
			 	writeResumeFile();
			} catch (Exception e) { }
		}
		try {
			config.writeConfigFile(this);
		} catch (Exception e) { }

        // Reward ads receive the pause only after the platform's own onPause has run.
        super.onPause();
        if(rewardController != null) rewardController.onPauseProc();
	}

	// --------------------------------------------
	// 終了
	// --------------------------------------------
	@Override
	public void onDestroy() {
		// Tears down in order: native engine, board view, database, then every layout and ad; the
		// fields are then nulled so the views and bitmaps they reference can be collected.
		try{
			try {
				// Error rather than Exception is caught because a native library that failed to
				// load makes this call throw UnsatisfiedLinkError.
				freeNDK();
			} catch (Error error) {
				Log.e( "TAG", "Eroor:onDestroy" );
				Log.e( "TAG", error.toString() );
			}

			if(ken1view != null){
				ken1view.Gc();
			}
			if(db != null){
				db.close();
			}
			if(dbHelper != null){
				dbHelper.close();
			}
			if(layout_header != null){
				layout_header.removeAllViews();
			}
			if(layout_main != null){
				layout_main.removeAllViews();
			}
			if(layout_title != null){
				layout_title.removeAllViews();
			}
			if(layout_grid != null){
				layout_grid.removeAllViews();
			}
			if(layout_game != null){
				layout_game.removeAllViews();
			}
			if(layout_result != null){
				layout_result.clear();
			}
			if(sliding != null){
				sliding.clear();
			}
			if(layout_kihu != null){
				layout_kihu.clear();
			}
			if(adFull != null){
				adFull.release();
			}
			if(adBannerTitle != null){
				adBannerTitle.release();
			}
			if(adBannerGame != null){
				adBannerGame.release();
			}
			if(mAdTitleScreen != null){
				mAdTitleScreen.removeAllViews();
			}
			if(mAdGameScreen != null){
				mAdGameScreen.removeAllViews();
			}
			// Clearing the static handle stops the destroyed activity from being reached through
			// CytaTia.activity.
			activity = null;
			layout_header = null;
			progressBar = null;
			layout_main = null;
			layout_title = null;
			layout_grid = null;
			layout_game = null;
			layout_result = null;
			tumelist = null;
			katilist = null;
			webviewLayout = null;
			webview = null;
			mAdTitleScreen = null;
			mAdGameScreen = null;
			mHeaderImage = null;
			mHeaderLeftText = null;
			mHeaderRightText = null;
			layout_kihu = null;
			mGestureDetector = null;
			ken1view = null;
			grid = null;
			sliding = null;
			// Each button slot is emptied before the array itself is dropped.
			for(int i=0; i<button_menu.length; i++){
				button_menu[i] = null;
			}
			button_menu = null;
			for(int i=0; i<button_menu2.length; i++){
				button_menu2[i] = null;
			}
			button_menu2 = null;
			toConfig = null;
			resume = null;
			config = null;
			coin = null;
			System.gc();
		}catch(Exception e){
			Log.e( "TAG", "Exception:onDestroy" );
			Log.e( "TAG", e.toString() );
		}
	    // rewardController is left set, so it still gets its destroy callback after the platform's
	    // onDestroy.
	    super.onDestroy();
        if(rewardController != null) rewardController.onDestroyProc();
    }

	// --------------------------------------------
	// 状態保存
	// --------------------------------------------
	@Override
	protected void onSaveInstanceState( Bundle outState ){
		// Chooses the state to save: a finished game in replay (GAME_END with status 7) or any
		// analysis session is saved as GAME_PLAYKIHU, and a level tsume game is forced to
		// GAME_INIT so a restore returns to the title. Any exception stops filling the parcelable,
		// but super is still called.
		try{
			if(gameStatus == GAME_END && ken1view.fetch.status == 7 || ken1view.fetch.analyzeflag){
				percelable.gameStatus = GAME_PLAYKIHU;
			}else{
		 		percelable.gameStatus = gameStatus;
		 	}
			if(ken1view.fetch.tumerateflag){
				percelable.gameStatus = GAME_INIT;
			}
			percelable.dlgString = dlgString;
			// Copies the kifu, players, move counts, side, orientation, handicap, mode flags,
			// problem name and start position, which is everything clickGameStart needs to replay
			// the game.
			percelable.kihu 	= ken1view.kihu.kihu;
			percelable.player	= ken1view.kihu.player;
			percelable.nowtesuu	= ken1view.kihu.nowtesuu;
			percelable.maxtesuu	= ken1view.kihu.maxtesuu;
			percelable.init_teban	= ken1view.kihu.init_teban;
			percelable.isrev		= ken1view.kihu.isrev;
			percelable.teai			= ken1view.kihu.teai;
			percelable.tumeflag		= ken1view.fetch.tumeflag;
			percelable.katikireflag	= ken1view.fetch.katikireflag;
			percelable.taisenflag	= ken1view.fetch.taisenflag;
			percelable.isresume		= ken1view.isresume;
			percelable.qname		= ken1view.fetch.qname;
			percelable.init_bann	= ken1view.kihu.init_bann;
			percelable.init_motidata0 = ken1view.kihu.init_motidata[0];
			percelable.init_motidata1 = ken1view.kihu.init_motidata[1];
			// The key must match the getParcelable call in onCreate.
			outState.putParcelable("CytaTia", percelable);
		}catch(Exception e){
		}
		super.onSaveInstanceState( outState );
	}
	// --------------------------------------------
	// 開始
	// --------------------------------------------
	@Override
    public void onStart() {
		// Lifecycle hooks pass each event on to the reward ad controller after the platform call.
		super.onStart();
        if(rewardController != null) rewardController.onStartProc();
	}
	// --------------------------------------------
	// 再開
	// --------------------------------------------
	@Override
    public void onResume() {
		super.onResume();
        if(rewardController != null) rewardController.onResumeProc();
	}
	// --------------------------------------------
	// 停止
	// --------------------------------------------
	@Override
    public void onStop() {
		super.onStop();
        if(rewardController != null) rewardController.onStopProc();
    }

	@Override
    public void onBackPressed(){
        // The reward controller may consume back presses, for example while its own UI is up.
        if(rewardController != null){
            if(rewardController.onBackPressedProc()) return;
        }
        super.onBackPressed();
    }
	// --------------------------------------------
	// Activity起動
	// --------------------------------------------
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate( Bundle savedInstanceState ) {
		// The static handle is set before anything else so that objects built below can reach the
		// activity.
		activity = this;
        super.onCreate( savedInstanceState );

    	// When a launcher intent starts this activity on top of an existing task, the new instance
    	// finishes at once and the running one stays in front.
    	if (!isTaskRoot()) {
    	    final Intent intent = getIntent();
    	    final String action = intent.getAction();
    	    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)){
    	        finish();
    	        return;
    	    }
    	}

		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();

		long maxHeap = Runtime.getRuntime().maxMemory();
		maxHeap = (maxHeap / 1024) / 1024;

		int width = 0;

		// Title button width: the pixels of 4 inches, capped at the screen width; also passed to
		// the result overlay.
		width = getPixelfromInch(4);

		display.getMetrics(metrics);
		// Must be requested before setContentView below, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// display.getHeight is in pixels. Example: a 720 px tall screen is narrow whatever its
		// size; 1920 px and 5.2 inches gives a normal screen.
		if(display.getHeight() >= 800 && getDisplayInch(metrics) > 3.5){
			bNarrowScreen = false;
		}else{
			bNarrowScreen = true;
		}



        // タイトルボタンメニュー
        button_menu = new ImageButton[6];
        button_menu2 = new Button[4];

        // コンフィグデータ
        try {
            // A read failure is ignored here and leaves config as readConfigFile left it.
            config = ConfigDataJSON.readConfigFile(this);
        } catch (Exception e) { }

		// コントローラ生成
        coin = new CoinManager(this);

		// ファイルアクセスが利用可能か調べる
        if(getExternalFilesDir(null) != null && KIFFileIO.isExternalStorageReadable() && KIFFileIO.isExternalStorageWritable()){
        }else{
        	bUseKIFLoad = false;
        }

        // SWIPE設定
        mGestureDetector = new GestureDetector(this, mOnGestureListener);

        // メインレイアウト
        layout_main = new LinearLayout(this);
		// Children end up in this order: web view container, header, game area, menu grid,
		// settings icon. makeAdView later puts the game banner at index 0 and, in the bKindle
		// build, the title banner at the end.
		layout_main.setBackgroundResource(R.drawable.back);
		layout_main.setOrientation(LinearLayout.VERTICAL);


		webviewLayout = new LinearLayout(this);
		webviewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		layout_main.addView(webviewLayout);

        // Posted to the main looper, the web view is created only after onCreate returns;
        // config.myAdValue is the adtype and 1 the scale in the formatted URL.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

            	webview = new WebView(CytaTia.this);
                String url = null;

            	if(bKindle){
                	url = String.format(GAE_MYAD_URL, PTYPE_KINDLE,config.myAdValue,1);
                }else{
                	url = String.format(GAE_MYAD_URL, PTYPE_ANDROID,config.myAdValue,1);
                }
            	// Colour 0 is fully transparent, so the page is drawn over the layout background.
            	webview.setBackgroundColor(0);
            	// Software layers from API 11 on, read by parsing the SDK version string.
            	if(Integer.parseInt(Build.VERSION.SDK) >= 11){
            		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            	}
            	// With no positive adtype nothing is loaded and myAdSuccess is cleared, so
            	// setMenuState keeps the web view area hidden.
            	if(config.myAdValue > 0){
                	webview.loadUrl(url);
            	}else{
            		myAdSuccess = false;
            	}
                MyWebViewClient webViewClient = new MyWebViewClient(CytaTia.this);
                webview.setWebViewClient(webViewClient);
                webviewLayout.addView(webview);
            }
        }, 0);


        // ヘッダーレイアウト
        makeHeaderLayout( metrics );

        // ゲームレイアウト
        layout_game  = new LinearLayout(this);

        // The board view goes into layout_game, and layout_game into layout_main, before
        // InitInstance(2) runs.
        ken1view = new CytaTiaView(this);
        ken1view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ken1view.setWillNotDraw(false);
        layout_game.addView(ken1view);


        // A 100 px height with weight 100 lets the game area stretch over whatever vertical space
        // the other children leave.
        layout_game.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100, 100));
        layout_main.addView(layout_game);
        ken1view.InitInstance(2);

        // メニューレイアウト
        layout_grid  = new LinearLayout(this);
        layout_grid.setBackgroundResource(R.drawable.image2);
        grid = new MenuGridView(this);
        // Alpha 180 of 255 gives a semi-transparent black over the image2 background.
        grid.setBackgroundColor(Color.argb(180, 0, 0, 0));
        grid.setGravity(Gravity.CENTER);
        grid.setOnItemClickListener(grid);
        grid.setOnItemLongClickListener(grid);
        grid.setOnTouchListener(grid);
        layout_grid.addView(grid);
        layout_main.addView(layout_grid);

        // アイコン貼り付け
        Resources res = this.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving the memory of these
		// opaque icons.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.swipe, options);

        toConfig = new ImageButton(this);
        toConfig.setScaleType(ImageView.ScaleType.FIT_CENTER);
        toConfig.setImageBitmap(bmp);
        // The settings icon is a 45 dp square; the 100 dp bottom margin keeps it clear of the
        // bottom edge.
        toConfig.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel( this, 45 ), (int) convertDpToPixel( this, 45 )));
        toConfig.setPadding(0, 0, 0, 0);
        toConfig.setBackgroundDrawable(null);
        toConfig.setOnClickListener(this);
        ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) toConfig.getLayoutParams();
        ml.setMargins(ml.leftMargin, ml.topMargin, ml.rightMargin, (int)convertDpToPixel( this, 100 ));
		toConfig.setLayoutParams(ml);

		layout_main.addView(toConfig);

		// setContentView
        setContentView( layout_main );


        // スライディング初期化
	    sliding = new MenuSliding(this, display.getWidth());
        sliding.setMenu();

        // 棋譜一覧初期化
        layout_kihu = new KihuListLayout( this, null, metrics.density );
        layout_kihu.setVisibility(View.GONE); // 不可視化にして必要な場面でレイアウトを可視化
        addContentView(layout_kihu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // タイトル画面レイアウト生成
        makeTitleScreenLayout( metrics, display, width );

        // 結果画面レイアウト生成
        makeResultLayout( width );

        // 版ごとに使用するリワード広告を切り替える
        if(bKindle){
        	bUseChartBoost = true;
        	bUseMaio = false;
        }else{
            bUseChartBoost = false;
            bUseMaio = true;
        }

        // Reward controller tied to the reward element inside the result overlay.
        rewardController = new RewardController(this, layout_result.reward);

        // 設定を反映
        configUpdate(true);


        // Outside test builds the ad SDK is started (not in the bKindle build) and both banner
        // containers are created, so switchLayout works only in those builds.
        if(!bTest){
        	if(!bKindle){
            	AdCommon.initAd(this, "YOUR_AD_APP_ID", "");
        	}
        	makeAdView(metrics);
        }



        // 広告設定
        if(!bTest){

	    	// KINDLE版はAMAZON広告を使用
    		if(CytaTia.bKindle){
    			adFull = new AdFullScreen(this);
    			adFull.addAdInfo("cytatia_amazon_kindle_interstitial", false);
                adFull.make();
    		}else{
    			adFull = new AdFullScreen(this);
	            adFull.setAdInfo(config.adTypeScreenJSON);
	            adFull.make();
    		}
        }


        // 保存された状態の読み込み
        percelable = null;
        // Restored state exists only after the platform re-creates the activity, for example on
        // rotation.
        if(savedInstanceState != null ) {
        	percelable = savedInstanceState.getParcelable("CytaTia");
	    }

	    // ゲーム状態をSAVEINSTANSEで復元対応
	    if(percelable != null){
	    	gameStatus = percelable.gameStatus;
	     	dlgString = percelable.dlgString;
	     	// The coin type follows the mode of the restored game; a plain game leaves it
	     	// unchanged.
	     	if(percelable.katikireflag){
	     		coin.setType(CoinManager.TYPE_KATIKIRE);
	     	}else if(percelable.tumeflag){
	     		coin.setType(CoinManager.TYPE_TUME);
	     	}
		}else{
			percelable = new CytaTiaPercelable();
			// With no saved state the app starts on the title screen.
			gameStatus = GAME_INIT;
		}

	    // 保存状態から復元できたかをチェック
		boolean retStart = false;
		// Restore flow: any non-INIT status replays the saved game through clickGameStart; a false
		// result or an exception falls back to the title screen.
		if(gameStatus != GAME_INIT){
			try{
				retStart = clickGameStart();
			}catch(Exception e){
				Log.e( "TAG", e.toString() );
			}
		}

		if(retStart == false){
			gameStatus = GAME_INIT;
			setMenuState(0);
		}

		// GooglePlay版のみレビュー依頼ダイアログ
		if(!bKindle){

			////////////////////////////////////////////////////////////////
			//   Android Rate初期化								          //
	        // 7日経過 | アクセス10回 | リマインドインターバル7日 |    		  //
	        ////////////////////////////////////////////////////////////////
			AppRate.with(this)
		    	.setInstallDays(7)
		        .setLaunchTimes(10)
		        .setRemindInterval(7)
		        .setShowLaterButton(true)
		        .setDebug(false)
		        .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
		            @Override
		            public void onClickButton(int which) {
		            }
		        })
		        .monitor();
			// Show a dialog if meets conditions
			AppRate.showRateDialogIfMeetsConditions(this);
		}

	}
	// --------------------------------------------
	// タッチイベントのディスパッチ(スワイプのキャッチに必要)
	// --------------------------------------------
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Views get the event first; in replay (status 7), analysis or answer mode the detector's
	    // result is returned instead, so swipes are still seen while the board also handles
	    // touches.
	    boolean ret = super.dispatchTouchEvent(ev);
	    // 棋譜再生・検討・解答中はスワイプを判定する
	    if(ken1view != null && ken1view.fetch != null && ken1view.fetch.status != 0){
	    	if(ken1view.fetch.status == 7 || ken1view.fetch.analyzeflag || ken1view.fetch.ansflag){
				return mGestureDetector.onTouchEvent(ev);
			}
	    }
	    return ret;
	}
	// --------------------------------------------
	// クリックイベント(メニューの項目がデフォルト)
    // 二度押し防止のため連打しても500ms以上の間隔でないと無視されるよう実装
	// --------------------------------------------
	@Override
	public void onClick(View v) {

        // Debounce. Example: a click at 1000 ms stores click_time; a click at 1300 ms differs by
        // 300 and is dropped; one at 1600 ms is handled. Math.abs also drops clicks when the clock
        // has moved back by less than 500 ms.
        if(Math.abs(System.currentTimeMillis()- click_time) < 500) return;
        if(layout_result != null && layout_result.getVisibility() == View.VISIBLE) return;
        // Title buttons are only handled while no game is on screen (status 0).
        if(ken1view.fetch.status == 0){
			if(v == button_menu[0]){
				// 対局
				GameDialog gameDialog = new GameDialog(this);
				gameDialog.setInverseBackgroundForced(false);
				gameDialog.show();
				click_time = System.currentTimeMillis();
			}else if(v == button_menu[2]){
				// 詰将棋
				tumelist = TumeProblemJSON.getFromFile(this);
                if(tumelist == null){
                    new TumeShogiTask(this, 1, null).execute(new Long[] {0L});
                }else{
                    TumeDialog2 tumeDialog = new TumeDialog2(this);
                    tumeDialog.setInverseBackgroundForced(false);
                    tumeDialog.show();
                }
                click_time = System.currentTimeMillis();
			}else if(v == button_menu[1]){
				// 中断局から再開
				button_menu[1].setVisibility(View.GONE );
				try {
					deleteFile(RESUME_PATH);
				} catch (Exception e) { }
				ken1view.resumeGame(resume);
				click_time = System.currentTimeMillis();
			}else if(v == button_menu[3]){
				// 勝ち切れ将棋
				katilist = KatikireProblemJSON.getFromFile(this);
				if(katilist == null){
					new KatikireShogiTask(this, 1, null, -1).execute(new Long[] {0L});
				}else{
					KatikireDialog2 katikireDialog = new KatikireDialog2(this);
					katikireDialog.setInverseBackgroundForced(false);
		    		katikireDialog.show();
				}
			}else if(v == button_menu2[0]){
			    if(bKindle){
			        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://game-site.example/adlink/link_and_ama.html")));
			    }else{
			        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://game-site.example/adlink/link_and.html")));
			    }
			}else if(v == toConfig){
				sliding.menu.toggle();
			}
			// Recorded after every title-state click, matched or not, so the 500 ms window
			// restarts each time.
			click_time = System.currentTimeMillis();
		}
    }



	// --------------------------------------------
	// タッチイベント
	// --------------------------------------------
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// Only touches that no view consumed reach this; a touch release while fetch.status is 2
    	// calls FetchCancel(0).
    	if(event.getAction() == MotionEvent.ACTION_UP){
    		if(ken1view.fetch.status == 2){
    			ken1view.FetchCancel(0);
    		}
    	}
		return true;
	}

	// --------------------------------------------
	// オプションメニュー
	// --------------------------------------------
	  @Override
	    	public boolean onPrepareOptionsMenu( Menu menu ) {
		// The menu is rebuilt on each call. On the title screen the menu key toggles the sliding
		// menu and false is returned, so no options menu appears; with the result overlay up,
		// during level tsume answers, or when config.under_menu shows the grid instead, no menu
		// appears either.
		int step = ken1view.fetch.status;
	    	menu.clear();
		// 結果表示画面ではメニューを出さない
	    	if(layout_result.getVisibility() == View.VISIBLE) return false;
	    	if(step == 0) sliding.menu.toggle();
	    	if(ken1view.fetch.tumerateflag && ken1view.fetch.ansflag){
	    		return false;
	    	}
	    	if(step == 1 && !config.under_menu){
				// レベル付き詰将棋は待ったとギブアップのみ
		    	if(ken1view.fetch.tumerateflag) {
		    		// Level tsume: undo appears only while undos remain, labelled by
		    		// getMattaMenuString, plus give up.
		    		if(ken1view.fetch.mattaremaining != 0){
		    			menu.add(0, MENU_ITEM_MATTA, 0, ken1view.getMattaMenuString());
		    		}
		    		menu.add( 0, MENU_ITEM_GIVEUP , 0, "ギブアップ" );
				}else{
			    	// Normal play: undo; hint for tsume or COM advice for games against the
			    	// computer; the board for the other problem type; and a switch to replay mode.
			    	menu.add( 0, MENU_ITEM_MATTA, 0, "待った" );
					if(ken1view.fetch.tumeflag){
						menu.add( 0, MENU_ITEM_HINT, 0, "ヒント" );
					}else if(ken1view.fetch.taisenflag == false){
						menu.add( 0, MENU_ITEM_COMSIJI, 0, "COM指示" );
					}
			    	if(ken1view.fetch.katikireflag){
						menu.add( 0, MENU_ITEM_KATIBBS, 0, "掲示板" );
					}

					menu.add( 0, MENU_ITEM_RESIGN, 0, "再生モード" );
			    }
				return super.onPrepareOptionsMenu( menu );
			}
		return false;
	}

    @Override
	public boolean onOptionsItemSelected( MenuItem item ) {

    	// Status 5 means the computer is searching, so menu choices are consumed and ignored until
    	// it finishes.
    	if(ken1view.fetch.status == 5) return true;

        switch( item.getItemId() ){
            case MENU_ITEM_MATTA: grid.Matta(); break;    // 待った
            case MENU_ITEM_HINT:
    			if(ken1view.fetch.status != 5){
    				ken1view.Hint(2); // おすすめ手
    			}
    			break;
    		case MENU_ITEM_COMSIJI:
    			ken1view.ComIndicate();
                break;
    		case MENU_ITEM_KATIBBS: onKatiBBSProc(); break; // 掲示板
    		case MENU_ITEM_RESIGN: // 再生モード
    			confirmResign();
                break;
            case MENU_ITEM_GIVEUP:
    			grid.GiveUp();
                break;
        }

	    return true;
	}
	// --------------------------------------------
	// 問題データをダウンロード
	// --------------------------------------------
	public void dataDownload(){
		// Needs both answer sets on the board view; without either one no download starts.
		if(ken1view.answer == null || ken1view.k_answer == null) return;
		DownloadTask downloadTask = new DownloadTask(this);
		downloadTask.setArgument(ken1view.answer, ken1view.k_answer);
		downloadTask.execute(new Long[] {0L});
	}
	/**
	 *	広告画面切り替えメソッド
	 *  タイトル画面とゲーム画面でバナーを切り替える
	 */
	private void switchLayout(boolean bTitle, boolean bAct){

		// Banner switch, effective only once makeAdView has built both containers. Title: game
		// banner hidden, title banner shown and refreshed at config.intervalThreBanner. Game:
		// title banner hidden, and the game banner shown only on wide screens outside offline
		// matches and level tsume; otherwise it is left as it was.
		if(mAdGameScreen != null && mAdTitleScreen != null){
			if(bTitle){
				if(adBannerGame != null){
					adBannerGame.hide();
				}
				if(adBannerTitle != null){
					adBannerTitle.show();
					adBannerTitle.refresh(config.intervalThreBanner);
				}
			}else{
				if(adBannerTitle != null){
					adBannerTitle.hide();
				}
				if(bNarrowScreen == false && ken1view.fetch.taisenflag == false && ken1view.fetch.tumerateflag == false){
					if(adBannerGame != null){
						adBannerGame.show();
						adBannerGame.refresh(config.intervalThreBanner);
					}
				}
			}
		}
	}
	// --------------------------------------------
	// メニュー表示設定
	// --------------------------------------------
    public  boolean myAdSuccess = true;
	/**
	 * Every overlay, the grid, the settings icon and the web view are hidden first and the header
	 * text refreshed, then flag 7 shows the replay grid, 0 the title screen, and any other value
	 * the game screen. Flag 7 does not touch layout_game, so the board stays as it was.
	 */
	public  void setMenuState(int flag){
		layout_kihu.setVisibility(View.GONE);
		layout_result.invisibleControl(true);
		layout_result.setVisibility(View.GONE);
		layout_grid.setVisibility(View.GONE);
		toConfig.setVisibility(View.GONE);
		if(webview != null) webview.setVisibility(View.GONE);
		webviewLayout.setVisibility(View.GONE);
		setHeaderText();

		if(flag == 7){
			layout_grid.setVisibility(View.VISIBLE);
			grid.setAdapter(3);
            sliding.menu.setSlidingEnabled(false);
		}else if(flag == 0){
			// config.adUnder selects which banner the title screen shows: the title banner, or the
			// game-screen banner via the game branch of switchLayout.
			if(config.adUnder){
				switchLayout(true, true);
			}else{
				switchLayout(false, true);
			}
			layout_game.setVisibility(View.GONE);
			// INVISIBLE, unlike GONE, keeps the weighted grid's space, which pushes the settings
			// icon to the bottom of the title screen.
			layout_grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100, 100));
			layout_grid.setVisibility(View.INVISIBLE);
			toConfig.setVisibility(View.VISIBLE);
			if(config.myAdValue > 0 && myAdSuccess){
				if(webview != null) webview.setVisibility(View.VISIBLE);
				webviewLayout.setVisibility(View.VISIBLE);
			}
			layout_title.setVisibility(View.VISIBLE);
			try {
				button_menu[1].setVisibility(View.GONE );
				// Checked again on each return to the title; a missing or unreadable file throws
				// and leaves the resume button hidden.
				if(readResumeFile()){
					button_menu[1].setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {

			}
			// Games started from the title are not resumable until something marks them so.
			ken1view.isresume = false;
            sliding.menu.setSlidingEnabled(true);
		}else{

			// Drawing is re-enabled on the board view only below API 30.
			if(android.os.Build.VERSION.SDK_INT < 30){
				ken1view.setWillNotDraw(false);
			}
			layout_game.setVisibility(View.VISIBLE);
			// In a game the grid only wraps its content, leaving the weighted space to the board.
			layout_grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			switchLayout(false, false);
			if(config.under_menu){
				layout_grid.setVisibility(View.VISIBLE);
				grid.setAdapter(2);
			}else{
			    layout_grid.setVisibility(View.GONE);
			}
			layout_title.setVisibility(View.GONE);
			ken1view.invalidateSurface();
            sliding.menu.setSlidingEnabled(false);
		}
	}

    /**
     * Encodes the current kifu, move number, players, first side, orientation and handicap with
     * JSONIC as UTF-8 text, replacing any earlier file in private storage and stamping
     * RESUME_FILE_VERSION. Failures are passed on; every caller here ignores them.
     */
    public void writeResumeFile() throws Exception{

		ResumeJSON parseTarget = new ResumeJSON();
		parseTarget.version   = RESUME_FILE_VERSION;
		parseTarget.kihu 	= ken1view.kihu.kihu;
		parseTarget.nowtesuu	= ken1view.kihu.nowtesuu;
		parseTarget.player	= ken1view.kihu.player;
		parseTarget.init_teban	= ken1view.kihu.init_teban;
		parseTarget.isrev		= ken1view.kihu.isrev;
		parseTarget.teai		= ken1view.kihu.teai;
		String jsonText;
		jsonText = JSON.encode(parseTarget);
	    try {
	        FileOutputStream fos = openFileOutput( RESUME_PATH, Context.MODE_PRIVATE );
	        PrintWriter out = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			out.append(jsonText);
			out.close();
	    }  catch (Exception e) {
	    	throw e;
	    }
	}
	public void  configUpdate(boolean  bBoot){
		ken1view.setKomaType(config.komatype, config.boardtype);
		// Keep-screen-on is applied to the window flags so it follows the setting immediately.
		if(config.backlight_always_on){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Settings changed in the config activity are read again and applied.
		if(requestCode == ACTIVITY_CONFIG && resultCode == RESULT_OK){
			config = ConfigDataJSON.readConfigFile(this);
			configUpdate(false);
		}
		// Coming back from kifu deletion, whatever the result, reopens the KIF save dialog.
		if(requestCode == ACTIVITY_KIHUDELETE){
			layout_result.displayKIFSaveDialog();
	    }
		// The loader activity returns the chosen file name under the extra key FILE.
		if(requestCode == ACTIVITY_KIHULOAD && resultCode == RESULT_OK){
	    	Bundle extras = data.getExtras() ;
	        if( extras != null ){
	            String fileName  = extras.getString("FILE");
	            ken1view.loadKIF(fileName);
	        }
	    }
	}

	/**
	 * Reads the whole resume file, joining lines without separators, and decodes it into resume. A
	 * missing file throws FileNotFoundException, which is passed on. A decode failure gives false.
	 * Version 1 is upgraded by setting teai to 0, version 2 is taken as is, and any other version
	 * gives false even though resume keeps the decoded object.
	 */
	private boolean readResumeFile() throws Exception {

		String line = new String();
		StringBuffer sbuf = new StringBuffer();
	  	// ファイルの存在を確認
		try{
		    FileInputStream fis = openFileInput( RESUME_PATH );
	        BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
	        while(null != (line = reader.readLine())){
	        	sbuf.append(line);
	        }
			reader.close();
	    } catch (IOException e1) {
			throw e1;
	    }
		try{
			resume = JSON.decode(sbuf.toString(), ResumeJSON.class);
		} catch (Exception e2) {
			resume = null;
		}
	    if(resume == null) return false;
	    if(resume.version == 1){
		    resume.teai = 0;
	    }else if(resume.version == RESUME_FILE_VERSION){
	    }else{
	    	return false;
	    }
	    return true;
    }
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){

		// Back while in a game asks whether to quit to the title; back with the sliding menu open
		// closes it; otherwise settings are saved, and either the exit dialog opens or the
		// activity finishes.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(ken1view.fetch.status != 0){
				confirmBackToMain();
				return true;
			}

			if(sliding.menu.isMenuShowing()){
				sliding.menu.toggle(true);  // アニメーションを入れてトグル
				return true;
		    }
			try {
				config.writeConfigFile(this);
			} catch (Exception e) { }
			if(config.confirmEnd){
				confirmEndDialog(this, "終了確認", "終了しますか？");
				return true;
			}
	  		// After finish the event still goes on to the platform handler below.
	  		finish();
		}
		return super.dispatchKeyEvent(event);
	}

	//--------------------------------------------------
	//	全画面広告の表示
	//--------------------------------------------------
	// ゲーム勝敗表示時に呼び出し
	public void fullScreenAdProc() {
		// 現在の時刻(分)
		int nowTime = (int) (System.currentTimeMillis() / 1000 / 60);
		if(config.gameCount < config.gameCountThre) return;
		if(nowTime - config.lastShowMin < config.intervalThre) return;
		config.gameCount = 0;
	    config.lastShowMin = nowTime;
		// Runs on the shared thread pool rather than the serial executor, so it is not queued
		// behind other AsyncTasks.
		new ComSearchTaskDeflate(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , 1L);
		if(config.adDisplay==true){
            if(!bTest){
                if(adFull != null){
                	adFull.show();
                }
            }
        }
	}

	/**
	 * Non-cancelable quit dialog; Yes resets the board view and returns to the title screen
	 * through backToMain.
	 */
	public void confirmBackToMain(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("終了確認");
		builder.setMessage("終了してもよろしいですか？");

		builder.setPositiveButton("はい",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int button){
				ken1view.resetInstance();
				backToMain();
			}
		});
		builder.setNegativeButton("いいえ",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int button){
				// 何もしない
			}
		});

		// From API 28 the dialog is created first so its equal-width button fix is in place before
		// show.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			AlertDialog alert = builder.create();
			// ボタンの幅を揃える
			FixAlertDialogButton(alert);
		    //アラートダイアログ表示
			alert.show();
		} else {
			builder.create();
			builder.show();
		}
	}

	/**
	 * Switches to replay mode: the game is no longer resumable, gameStatus becomes GAME_END and
	 * status 7 makes setMenuState show the replay grid.
	 */
	public void changeSaiseiMode(){
		ken1view.isresume = false;
		gameStatus = GAME_END;
		ken1view.fetch.status = 7;
		setMenuState(ken1view.fetch.status);

	}

	/**
	 * Dialog that moves the current game into replay mode through changeSaiseiMode.
	 */
	public void confirmResign(){

		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle("確認");
		builder.setMessage("終了して棋譜再生モードに移動しますか？");
		builder.setCancelable( false );
		builder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changeSaiseiMode();
			}
		});
		builder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.create();
		builder.show();
	}

	/**
	 * The resume file is written before isresume is cleared, so an unfinished resumable game
	 * survives leaving to the title; the interstitial check runs last, once the title screen is
	 * up.
	 */
	private void backToMain() {
		if(ken1view.isresume){
			try {
			 	writeResumeFile();
			} catch (Exception e) { }
		}
		ken1view.isresume = false;
		ken1view.fetch.ansflag = false;
		gameStatus = GAME_INIT;
		ken1view.fetch.status = 0;
		setMenuState(ken1view.fetch.status);
		fullScreenAdProc();
	}
	/**
	 * The activity is captured in a final local for the anonymous listener; TweetTask runs only
	 * after Yes.
	 */
	public void onTweetProc(){
		final Activity activity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle("確認");
        builder.setMessage("棋譜をツイートしますか？\n [はい]をタップすると、棋譜リンクを含んだテキストをダウンロードします。Twitterアプリがインストールされていれば、アプリで開いてツイートする事ができます(本アプリはTwitterアプリを起動するところまでを行います)");
        builder.setCancelable( false );
        builder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new  TweetTask(activity).execute(new Long[] {0L});
            }
        });
        builder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create();
        builder.show();
	}
	// 棋譜リンク作成
	public void onKifuLinkProc(){

		// Same confirm-then-task pattern as onTweetProc, starting KifuLinkTask.
		final Activity activity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle("確認");
        builder.setMessage("棋譜リンクを作成しますか？\n [はい]をタップすると、棋譜リンクの文字列がクリップボードにコピーされます。棋譜リンクは勝ち切れ掲示板の投稿内容に貼りつけて使用します。");
        builder.setCancelable( false );
        builder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new  KifuLinkTask(activity).execute(new Long[] {0L});
            }
        });
        builder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create();
        builder.show();
	}

	/**
	 * Old problem keys are mapped through their id to a stored board key; any other key is
	 * appended to the KATI prefix, so qname abc opens key KATIabc.
	 */
	public void onKatiBBSProc() {

		Intent intent = null;
        if(KatikireOldProblemJSON.isMatchOldProblem(ken1view.fetch.qname)){
            int id = KatikireOldProblemJSON.getIdFromProblemKey(ken1view.fetch.qname);
            String bbsKey = KatikireOldProblemJSON.getBBSKey(id);
            String url = "https://game-site.example/bbs/?key=" + bbsKey;
            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        }else{
            intent = new Intent("android.intent.action.VIEW", Uri.parse("https://game-site.example/bbs/?key=KATI" + ken1view.fetch.qname));
        }
        startActivity(intent);
	}

	/**
	 * Rebuilds a game from percelable in one of three ways (tsume, the other problem type, or a
	 * normal game), then replays the saved moves and reapplies the end or replay state. Returns
	 * false when the problem cannot be read back; exceptions go to the caller in onCreate.
	 */
	public boolean clickGameStart() {

		if(percelable.tumeflag){

		 	// 保存されていた詰将棋問題を再生
			String strHalf = ken1view.answer.getProblem(percelable.qname);
			if(strHalf == "") return false;
			ken1view.bann.BannSyoki(0);
			// 盤面・棋譜初期化
			ken1view.kihu.Reset();
			// 探索データベースリセット
			ken1view.search.jiki.Reset();
			if(ken1view.kihu.ReadTumeShogi(percelable.qname, strHalf) == false) return false;// 問題作成できるか試す
			// Tsume games are fixed: side 1 to move first, orientation 1, no handicap, human as
			// player 0 and COM level 1 as player 1.
			ken1view.kihu.init_teban = 1;
			ken1view.kihu.teban = ken1view.kihu.init_teban;
			ken1view.kihu.isrev = 1;
			ken1view.kihu.teai  = 0;
			ken1view.kihu.player[0] = 0;
			ken1view.kihu.player[1] = 1;
			ken1view.fetch.tumeflag = true;
			ken1view.fetch.tumerateflag = false;
			ken1view.fetch.katikireflag = false;
			ken1view.fetch.taisenflag = false;
			ken1view.fetch.analyzeflag = false;
			ken1view.fetch.ansflag = false;
			ken1view.fetch.status = 1;
			ken1view.isresume = percelable.isresume;
			ken1view.fetch.qname = percelable.qname;

			gameStatus = GAME_PLAYING;
			// Move replay. Example: maxtesuu 3 replays kihu[1] to kihu[3]; each move is checked
			// for the side to move, written, played on the board, then teban flips between 1 and
			// -1 and both counters grow. If kihu[2] is illegal only one move is restored.
			for(int i=1; i<=percelable.maxtesuu; i++){
				if(ken1view.bann.IsEnable(ken1view.kihu.teban, percelable.kihu[i], true) == false) break;
				ken1view.kihu.WriteKihu(percelable.kihu[i], 0);
				ken1view.bann.Susumeru(ken1view.kihu.teban, percelable.kihu[i]);
				ken1view.kihu.teban *= -1;
				ken1view.kihu.nowtesuu++;
				ken1view.kihu.maxtesuu++;
			}
			// Any flag other than 0 or 7 shows the game screen; 8 is simply one such value.
			setMenuState(8);
			grid.updateView();
			ken1view.setBannBuffer();
			ken1view.graReset();
			ken1view.invalidateSurface();
			// 対局中だった場合は手番を通知
			if(percelable.gameStatus == GAME_PLAYING){
			 	Toast toast;
				if(ken1view.kihu.player[BannData.POS(ken1view.kihu.teban)] != 0){
					ken1view.fetch.status = 5;
					ken1view.comtask = new ComSearchTask(this);
					ken1view.comtask.execute(1L);
					toast = Toast.makeText(this, "COMの手番です", Toast.LENGTH_SHORT);
				}else{
					toast = Toast.makeText(this, "あなたの手番です", Toast.LENGTH_SHORT);
				}
				toast.show();
			}
		}else if(percelable.katikireflag){
		 	// 保存されていた勝ち切れ問題を再生
			String strHalf = ken1view.k_answer.getProblem(percelable.qname);
			if(strHalf == "") return false;
			StringBuffer sb = new StringBuffer(strHalf);
		  	// 問題作成できるか試す
			if(ken1view.kihu.ReadKatikireShogi(percelable.qname, sb) == false) return false;
			// Steps back one move and snapshots the board and both hands, then re-initialises the
			// board with that snapshot so it becomes the starting position before the kifu is
			// cleared.
			ken1view.kihu.Prev();
			// Clones are taken because BannSyoki re-initialises the same arrays the snapshot is
			// read from.
			int[] 	tmpBoard = ken1view.bann.bann.clone();
			int[] motidata0  = ken1view.bann.motidata[0].clone();
			int[] motidata1  = ken1view.bann.motidata[1].clone();
		  	ken1view.bann.BannSyoki(0);
			ken1view.bann.copyBoard(tmpBoard, motidata0, motidata1);
			ken1view.kihu.Reset();
			ken1view.kihu.player[0] = 0;
			// The human plays as player 0; the COM level comes from the saved player[1].
			ken1view.kihu.player[1] = percelable.player[1];
			ken1view.kihu.init_teban = 1;
			ken1view.kihu.teban = ken1view.kihu.init_teban;
			ken1view.kihu.isrev = 1;
			ken1view.kihu.teai  = 0;
			ken1view.fetch.tumeflag = false;
			ken1view.fetch.tumerateflag = false;
			ken1view.fetch.katikireflag = true;
			ken1view.fetch.taisenflag = false;
			ken1view.fetch.analyzeflag = false;
			ken1view.fetch.ansflag = false;
			ken1view.fetch.status = 1;
			ken1view.fetch.qname = percelable.qname;
			ken1view.isresume = percelable.isresume;
			// 探索データベースリセット
			ken1view.search.jiki.Reset();

			gameStatus = GAME_PLAYING;
			for(int i=1; i<=percelable.maxtesuu; i++){
				if(ken1view.bann.IsEnable(ken1view.kihu.teban, percelable.kihu[i], true) == false) break;
				ken1view.kihu.WriteKihu(percelable.kihu[i], 0);
				ken1view.bann.Susumeru(ken1view.kihu.teban, percelable.kihu[i]);
				ken1view.kihu.teban *= -1;
				ken1view.kihu.nowtesuu++;
				ken1view.kihu.maxtesuu++;
			}
			setMenuState(1);
			grid.updateView();
			ken1view.setBannBuffer();
			ken1view.graReset();
			ken1view.invalidateSurface();
			// 対局中だった場合は手番を通知
			if(percelable.gameStatus == GAME_PLAYING){
			 	Toast toast;
				if(ken1view.kihu.player[BannData.POS(ken1view.kihu.teban)] != 0){
					ken1view.fetch.status = 5;
					ken1view.comtask = new ComSearchTask(this);
					ken1view.comtask.execute(0L);
					toast = Toast.makeText(this, "COMの手番です", Toast.LENGTH_SHORT);
				}else{
					toast = Toast.makeText(this, "あなたの手番です", Toast.LENGTH_SHORT);
				}
				toast.show();
			}
		}else{
			// A normal game restores handicap, first side, orientation and both players, copies
			// the saved start position into the board and records it as the kifu's initial board
			// before the moves are replayed.
			ken1view.bann.BannSyoki(percelable.teai);
			ken1view.kihu.Reset();
			ken1view.search.jiki.Reset();
			ken1view.kihu.init_teban = percelable.init_teban;
			ken1view.kihu.teban = ken1view.kihu.init_teban;
			ken1view.kihu.isrev = percelable.isrev;
			ken1view.kihu.player[0] = percelable.player[0];
			ken1view.kihu.player[1] = percelable.player[1];
			ken1view.kihu.teai = percelable.teai;

			ken1view.bann.copyBoard(percelable.init_bann, percelable.init_motidata0, percelable.init_motidata1);
			ken1view.kihu.setInitBoard();
			ken1view.fetch.tumeflag = false;
			ken1view.fetch.tumerateflag = false;
			ken1view.fetch.katikireflag = false;
			ken1view.fetch.taisenflag = percelable.taisenflag;
			ken1view.fetch.analyzeflag = false;
			ken1view.fetch.ansflag = false;
			ken1view.fetch.status = 1;
			// Marked resumable, so pausing or quitting to the title writes the resume file.
			ken1view.isresume = true;
			gameStatus = GAME_PLAYING;
			for(int i=1; i<=percelable.maxtesuu; i++){
				if(ken1view.bann.IsEnable(ken1view.kihu.teban, percelable.kihu[i], true) == false) break;
				ken1view.kihu.WriteKihu(percelable.kihu[i], 0);
				ken1view.bann.Susumeru(ken1view.kihu.teban, percelable.kihu[i]);
				ken1view.kihu.teban *= -1;
				ken1view.kihu.nowtesuu++;
				ken1view.kihu.maxtesuu++;
			}
			ken1view.graReset();
			ken1view.setBannBuffer();
			setMenuState(1);
			grid.updateView();
			// 対局中だった場合は手番を通知
			if(percelable.gameStatus == GAME_PLAYING){
			 	Toast toast;
				if(ken1view.kihu.player[BannData.POS(ken1view.kihu.teban)] != 0){
					ken1view.fetch.status = 5;
					ken1view.comtask = new ComSearchTask(this);
					ken1view.comtask.execute(0L);
					toast = Toast.makeText(this, "COMの手番です", Toast.LENGTH_SHORT);
				}else{
					toast = Toast.makeText(this, "あなたの手番です", Toast.LENGTH_SHORT);
				}
				toast.show();
			}
		}
		// After the board is rebuilt, a finished game shows its saved result message again, and a
		// saved replay session goes straight back to status 7.
		if(percelable.gameStatus == GAME_END){
			gameStatus = GAME_END;
		 	dlgString = percelable.dlgString;
			layout_result.showEndMessage(percelable.dlgString);
		}
		if(percelable.gameStatus == GAME_PLAYKIHU){
			ken1view.fetch.status = 7;
			setMenuState(ken1view.fetch.status);
			gameStatus = GAME_END;
		}
		return true;
	}

	// 広告画面設定メソッド
	private void makeAdView(DisplayMetrics metrics){

		// ゲーム画面用の広告バナーレイアウト
		mAdGameScreen = new LinearLayout(this);
		mAdGameScreen.setGravity(Gravity.CENTER_HORIZONTAL);
		mAdGameScreen.setBackgroundColor(Color.BLACK);
		layout_main.addView(mAdGameScreen, 0);
		if(bKindle){
			adBannerGame = new AdBannerWithLayout(this);
			adBannerGame.addAdInfo("ken1shogiand_amazon_kindle_game", false);	// バナーアド設定
			adBannerGame.make(mAdGameScreen);
			adBannerGame.hide();
		}else{
			adBannerGame = new AdBannerWithLayout(this);
			adBannerGame.setAdInfo(config.adTypeGameJSON);	// バナーアド設定
			adBannerGame.make(mAdGameScreen);
			adBannerGame.hide();
		}
		if(bKindle){
			mAdTitleScreen = new LinearLayout(this);
			mAdTitleScreen.setGravity(Gravity.CENTER_HORIZONTAL);
			mAdTitleScreen.setBackgroundColor(Color.BLACK);
			mAdTitleScreen.setVisibility(View.GONE);
			layout_main.addView(mAdTitleScreen);
			adBannerTitle = new AdBannerWithLayout(this);
			adBannerTitle.addAdInfo("ken1shogiand_amazon_kindle_title", false);	// バナーアド設定
			adBannerTitle.make(mAdTitleScreen);
			adBannerTitle.hide();
		}else{
			mAdTitleScreen = new LinearLayout(this);
			mAdTitleScreen.setGravity(Gravity.CENTER_HORIZONTAL);
			mAdTitleScreen.setBackgroundColor(Color.BLACK);
			mAdTitleScreen.setVisibility(View.GONE);
			adBannerTitle = new AdBannerWithLayout(this);
			adBannerTitle.setAdInfo(config.adTypeTitleJSON);	// バナーアド設定
			adBannerTitle.make(mAdTitleScreen);
			adBannerTitle.hide();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			addContentView(mAdTitleScreen, lp );
		}
	}
	// タイトル画面レイアウト設定メソッド
	private void makeTitleScreenLayout( DisplayMetrics metrics, Display display, int width ){

		layout_title = new LinearLayout(this);
		layout_title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout_title.setOrientation(LinearLayout.VERTICAL);
		layout_title.setGravity(Gravity.CENTER);

		// メニュー画面サイズ設定
		int buttonHeight = (int) convertDpToPixel( this, IMAGE_BUTTON_HEIGHT_DP);
		int textWidth = (width - (int) convertDpToPixel( this, 0 )) / 3;

		// 7インチ未満
		if(getDisplayInch(metrics) < 7.0){
			LinearLayout spacerHdr = new LinearLayout(this);
			spacerHdr.setLayoutParams(new LinearLayout.LayoutParams(width, buttonHeight / 2));
			layout_title.addView( spacerHdr );
		}else{
			buttonHeight *= 1.2;
		}

		// アイコン貼り付け
        Resources res = this.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.text1, options);


        button_menu[0] = new ImageButton(this);
        button_menu[0].setScaleType(ImageView.ScaleType.FIT_CENTER);
        button_menu[0].setBackgroundResource(R.drawable.custombutton);
        button_menu[0].setImageBitmap(bmp);
    	button_menu[0].setLayoutParams(new LinearLayout.LayoutParams(width, buttonHeight));
        button_menu[0].setOnClickListener(this);
        layout_title.addView(button_menu[0]);

        try{
        	bmp = BitmapFactory.decodeResource(res, R.drawable.text4, options);
	        button_menu[1] = new ImageButton(this);
	        button_menu[1].setScaleType(ImageView.ScaleType.FIT_CENTER);
	        button_menu[1].setBackgroundResource(R.drawable.custombutton);
	        button_menu[1].setImageBitmap(bmp);
	        button_menu[1].setLayoutParams(new LinearLayout.LayoutParams(width, buttonHeight));
	        button_menu[1].setOnClickListener(this);
	        layout_title.addView(button_menu[1]);
	        button_menu[1].setVisibility(View.GONE );
	        // The resume button stays hidden unless the resume file decodes with an accepted
	        // version; an exception from the read also leaves it hidden.
	        if (readResumeFile()) {
		        button_menu[1].setVisibility(View.VISIBLE);
			}
        } catch (Exception e) {
        }

        bmp = BitmapFactory.decodeResource(res, R.drawable.text2, options);
        button_menu[2] = new ImageButton(this);
        button_menu[2].setScaleType(ImageView.ScaleType.FIT_CENTER);
        button_menu[2].setBackgroundResource(R.drawable.custombutton);
        button_menu[2].setImageBitmap(bmp);
    	button_menu[2].setLayoutParams(new LinearLayout.LayoutParams(width, buttonHeight));
        button_menu[2].setOnClickListener(this);
        layout_title.addView(button_menu[2]);

        bmp = BitmapFactory.decodeResource(res, R.drawable.text3, options);
        button_menu[3] = new ImageButton(this);
        button_menu[3].setScaleType(ImageView.ScaleType.FIT_CENTER);
        button_menu[3].setBackgroundResource(R.drawable.custombutton);
        button_menu[3].setImageBitmap(bmp);
    	button_menu[3].setLayoutParams(new LinearLayout.LayoutParams(width, buttonHeight));
        button_menu[3].setOnClickListener(this);
        layout_title.addView(button_menu[3]);

        LinearLayout spacer = new LinearLayout(this);
        spacer.setOrientation(LinearLayout.HORIZONTAL);
        spacer.setGravity(Gravity.CENTER_HORIZONTAL);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        Drawable spacerImage01 = res.getDrawable(R.drawable.listmenu06);
        // The icon is drawn as a square of scaledDensity * 1.5 * 25 px; at scaledDensity 2 that is
        // 75 px.
        spacerImage01.setBounds(0, 0, (int)(res.getDisplayMetrics().scaledDensity * 1.5f * 25), (int)(res.getDisplayMetrics().scaledDensity * 1.5f * 25));

        button_menu2[0] = new Button(this); button_menu2[0].setCompoundDrawables(null, spacerImage01, null, null);
        button_menu2[0].setPadding(0, 20, 0, 20);
        button_menu2[0].setBackgroundResource(R.drawable.custombutton);
        button_menu2[0].setLayoutParams(new LinearLayout.LayoutParams(textWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        button_menu2[0].setTextColor(Color.WHITE);
        button_menu2[0].setSingleLine();
        button_menu2[0].setTypeface(Typeface.DEFAULT_BOLD);
        button_menu2[0].setText("他のゲーム");
        button_menu2[0].setOnClickListener(this);
        spacer.addView(button_menu2[0]);
        // The link button is added to its row but hidden.
        button_menu2[0].setVisibility(View.GONE );
        layout_title.addView(spacer);


		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
		// Added after setContentView so the title overlay sits above layout_main and the kifu
		// list.
		this.addContentView( layout_title, params );
	}

	/**
	 * Header sizing: the icon is FONT_SIZE_HEADER_USE * scaledDensity * 1.5 px square, for example
	 * 14 * 2 * 1.5 = 42 px; setTextSize with an int uses sp. The weighted right text pushes the
	 * progress spinner to the far end.
	 */
	private void makeHeaderLayout( DisplayMetrics metrics ){

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		float scale = getResources().getDisplayMetrics().scaledDensity * 1.5f;
		if(getDisplayInch(metrics) >= 7.0){
			FONT_SIZE_HEADER_USE = FONT_SIZE_HEADER_BASE * 3 / 2;
		}else{
			FONT_SIZE_HEADER_USE = FONT_SIZE_HEADER_BASE;
		}

		// ヘッダーレイアウト生成
		layout_header = new LinearLayout( this );
		layout_header.setBackgroundColor( Color.BLACK );
		layout_header.setOrientation( LinearLayout.HORIZONTAL );
		layout_header.setGravity(Gravity.CENTER_VERTICAL);

		Bitmap   bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon, options);
		mHeaderImage = new ImageView(this);
		mHeaderImage.setImageBitmap(bitmap);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			(int)(FONT_SIZE_HEADER_USE * scale),
			(int)(FONT_SIZE_HEADER_USE * scale));
		layout_header.addView( mHeaderImage, params );

		mHeaderLeftText = new TextView( this ); // アプリ名
		mHeaderLeftText.setText( getString( R.string.app_name ));
		mHeaderLeftText.setTextSize( FONT_SIZE_HEADER_USE );
		mHeaderLeftText.setLines(1);
		params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		layout_header.addView( mHeaderLeftText, params );

		mHeaderRightText = new TextView( this ); // "　"
		// A full-width space gives the right text a line height before any move text is set.
		mHeaderRightText.setText( "　" );
		mHeaderRightText.setTextSize( FONT_SIZE_HEADER_USE );
		mHeaderRightText.setGravity( Gravity.RIGHT );
		params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f );
		layout_header.addView( mHeaderRightText, params );

		// ProgressBar部分
		int WH = (int)ResultLayout.convertDpToPixel(this, FONT_SIZE_HEADER_USE);
		progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyle);
		progressBar.setIndeterminate( true );
		progressBar.setBackgroundColor(Color.BLACK);
		params = new LinearLayout.LayoutParams( WH,WH);
		params.gravity = Gravity.CENTER_VERTICAL;
		progressBar.setLayoutParams(params);
		layout_header.addView( progressBar );
		progressBar.setVisibility(View.GONE);
		layout_main.addView( layout_header );
	}

	/**
	 * The result overlay covers the whole window and starts hidden.
	 */
	private void makeResultLayout( int width ){

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout_result = new ResultLayout( this, null, width );
		layout_result.setVisibility(View.GONE);
		this.addContentView( layout_result, params );
	}

	/**
	 * Diagonal size from separate horizontal and vertical dpi. Example: 1080 x 1920 at 420 dpi
	 * gives 2.571 and 4.571 inches, so sqrt(6.612 + 20.898) is about 5.245 inches.
	 */
	public static double getDisplayInch(DisplayMetrics outMetrics) {
		int widthPixels = outMetrics.widthPixels;
	    int heightPixels = outMetrics.heightPixels;
	    float xdpi = outMetrics.xdpi;
	    float ydpi = outMetrics.ydpi;
	    float xInch = widthPixels / xdpi;
	    float yInch = heightPixels / ydpi;
	    double inch = Math.sqrt(xInch*xInch + yInch*yInch);
        return inch;
    }



	/**
	 * Left text order: minimized result window hint, answer mode, app name on the title, then the
	 * mode label. Right text: blank, level tsume countdown, or the current move.
	 */
	public void setHeaderText(){
		String str;
		int  lv, color = 0, indextmp;
		// Indexed by level + 1, so level -1 takes the first label, level 0 the empty one and level
		// 1 shows LV0.
		String	leveldata[] = {"覚えたて", "", "LV0", "LV1", "LV2", "LV3", "LV4", "LV5", "LV6" };
		String	tumedata[] = {"入門", "初級", "中級", "上級" };

		KihuList	kihu = ken1view.kihu;
		color = kihu.nowtesuu % 2;
		if(layout_result.isMinimize()){
			str =  "タップしてウィンドウを再表示させてください。";
		}else if(ken1view.fetch.ansflag){
			str = "解答モード";
		}else if(ken1view.fetch.status == 0){
			str = getString(R.string.app_name);
		}else {
			if(ken1view.fetch.tumeflag){
				if(ken1view.fetch.tumerateflag){
					str = "実戦詰将棋(レベル" + ken1view.fetch.qlevel + ")";
				}else{
					String problem = ken1view.fetch.qname;
					// Problem keys are sliced by position: old keys go through TumeOldProblemJSON;
					// a key with a hyphen as its second character takes month from characters 5-6
					// and day from 7-8 with the first difficulty; otherwise the digit at index 1
					// plus one picks the difficulty and month and day come from 4-5 and 6-7, so
					// a1bc0315 shows 03/15 and tumedata[2].
					if(TumeOldProblemJSON.isMatchOldProblem(problem)){
		                problem = TumeOldProblemJSON.getDateStringFromId(TumeOldProblemJSON.getIdFromProblemKey(problem), 2) + " "
		                        + tumedata[TumeOldProblemJSON.getLevelFromProblemKey(problem)];
					}else if(problem.substring(1,2).equals("-")){
	                    problem = problem.substring(5, 7) + "月" + problem.substring(7, 9) + "日 " + tumedata[0];
	                }else{
						indextmp = Integer.valueOf(problem.substring(1,2));
						problem = problem.substring(4, 6) + "月" + problem.substring(6, 8) + "日 " + tumedata[indextmp+1];
					}
					// ヘッダーステータス文字設定
					str = "実戦詰将棋(" + problem + ")";
				}
			}else if(ken1view.fetch.katikireflag){
				String problem = ken1view.fetch.qname;
		        String strTmp;
		        if(KatikireOldProblemJSON.isMatchOldProblem(problem)){
					strTmp = KatikireOldProblemJSON.getDateStringFromId(KatikireOldProblemJSON.getIdFromProblemKey(problem),2)
					        + " " + leveldata[ken1view.kihu.player[1] + 1];
				}else{
                    // Same month and day positions as the newer tsume keys; the level label comes
                    // from the COM level in player[1].
                    strTmp = problem.substring(4, 6) + "月" + problem.substring(6, 8) + "日 " + leveldata[ken1view.kihu.player[1] + 1];
                }

	            str = "勝ち切れ将棋(" + strTmp + ")";
			}else if(ken1view.fetch.taisenflag){
				str  =  "オフライン対戦";
			}else{
				// The COM level shown is that of whichever player is not the human (level 0).
				if(ken1view.kihu.player[0] == 0){
					lv = ken1view.kihu.player[1];
				}else{
					lv = ken1view.kihu.player[0];
				}
				str = "対局(" + leveldata[lv+1] + ")";
			}
		}

		mHeaderLeftText.setTextSize( FONT_SIZE_HEADER_USE );
		mHeaderLeftText.setText(str);
		if(layout_result.isMinimize()){

			str = "";
		}else if(ken1view.fetch.status != 0 &&
		         !ken1view.fetch.ansflag &&
		         ken1view.fetch.tumeflag &&
		         ken1view.fetch.tumerateflag &&
        		 ken1view.scene == CytaTiaView.Scene.SCENE_TIMER){
			// Countdown in seconds from getTumeRateRemainingTime while level tsume is in its timer
			// scene.
			str = String.format("残り %d秒", ken1view.getTumeRateRemainingTime());
		}else if(kihu.nowtesuu > 0 && ken1view.fetch.status != 0){
            // A zero move code is shown as a pass; the move number is zero-padded, so move 5 shows
            // as 005.
            if(kihu.kihu[kihu.nowtesuu] != 0){
                str = String.format(Locale.getDefault(), "%03d %s%s", kihu.nowtesuu, kihu.getTriangleString(kihu.nowtesuu-1), kihu.kihuKI2[kihu.nowtesuu]);
            }else{
                str = String.format(Locale.getDefault(), "%03d %s%s", kihu.nowtesuu, kihu.getTriangleString(kihu.nowtesuu-1), "パス");
            }
        }else{
			str = "";
		}
		mHeaderRightText.setTextSize( FONT_SIZE_HEADER_USE );
		mHeaderRightText.setText( str );
	}

	/**
	 * Generic exit dialog: Yes finishes the activity, No does nothing; button widths are fixed on
	 * API 28 and later.
	 */
	private void confirmEndDialog(Activity currentActivity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("はい",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int button){
		  		finish();
			}
		});
		builder.setNegativeButton("いいえ",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int button){
				// 何もしない
			}
		});

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			AlertDialog alert = builder.create();
	        // ボタンの幅を揃える
			FixAlertDialogButton(alert);
	        //アラートダイアログ表示
			alert.show();
		} else {
			builder.create();
			builder.show();
		}
	}

	/**
	 * Continues a replayed game from the current move: later moves are cut off, the two COM levels
	 * are read from the strings, and they are assigned by which side moved first. The kifu is
	 * reversed when player 1 is human with init_teban -1, or player 0 is a COM with init_teban 1;
	 * the reversal is logged.
	 */
	public void restartGame(String white, String black){
		int[] computer_lv = new int[2];
		gameStatus = GAME_PLAYING;
		computer_lv[0] = ken1view.kihu.getComputerLevelFromString(white);
		computer_lv[1] = ken1view.kihu.getComputerLevelFromString(black);
		ken1view.kihu.maxtesuu = ken1view.kihu.nowtesuu;
		if(ken1view.kihu.init_teban == 1){
			ken1view.kihu.player[0] = computer_lv[0];
			ken1view.kihu.player[1] = computer_lv[1];
		}else{
			ken1view.kihu.player[0] = computer_lv[1];
			ken1view.kihu.player[1] = computer_lv[0];
		}
		if(((ken1view.kihu.init_teban==-1) && (ken1view.kihu.player[1]==0)) ||
		    ((ken1view.kihu.init_teban==1 ) && (ken1view.kihu.player[0]!=0))){
			if(ken1view.kihu.ReverseKihu()){
				Log.e("INFO", "棋譜反転");
				Log.e("INFO", String.format("player[0]=%d,player[1]=%d", ken1view.kihu.player[0], ken1view.kihu.player[1]));
				Log.e("INFO", String.format("init_teban=%d", ken1view.kihu.init_teban));
				Log.e("INFO", String.format("isrev=%d", ken1view.kihu.isrev));
			}
		}
		setMenuState(0);
		ken1view.resumeGame(null);
		Toast.makeText(this, "お願いします", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Restart is refused when the side to move is mated or the other side's hand count at index 14
	 * is positive; otherwise the restart dialog opens.
	 */
	public void confirmRestart(){
		if( ken1view.bann.IsTumi(ken1view.kihu.teban) ||
			ken1view.bann.getmotidata(BannData.POS(-ken1view.kihu.teban), 14) > 0){
			Toast.makeText(this, "終局しているため再開できません", Toast.LENGTH_SHORT).show();
		}else{
			layout_result.displayRestartGameDialog();
	    }
	}


	/**
	 * After Yes, the same game-over check as confirmRestart applies; otherwise moves past the
	 * current one are dropped and the board enters analysis mode with every other mode flag
	 * cleared.
	 */
	public void confirmEdit(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("確認");
		builder.setMessage("棋譜編集モードに移行しますか？\n(編集モードにすると本局面以降の指し手情報は失われます)");
		builder.setCancelable(false);
		builder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( ken1view.bann.IsTumi(ken1view.kihu.teban) ||
					ken1view.bann.getmotidata(BannData.POS(-ken1view.kihu.teban), 14) > 0){
					Toast.makeText(activity, "終局しているため編集できません", Toast.LENGTH_SHORT).show();
				}else{
					ken1view.kihu.maxtesuu = ken1view.kihu.nowtesuu;
					ken1view.fetch.analyzeflag = true;
					ken1view.fetch.ansflag = false;
					ken1view.fetch.tumeflag = false;
					ken1view.fetch.tumerateflag = false;
					ken1view.fetch.katikireflag = false;
					ken1view.fetch.taisenflag = false;
					ken1view.fetch.status = 1;
					grid.updateView();
				}
			}
		});
		builder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}

	// 広告用WebViewClient
    public class MyWebViewClient extends WebViewClient {
    	CytaTia activity;
    	public MyWebViewClient(CytaTia activity) {
    		this.activity = activity;
    	}
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Any tapped link is handed to an ACTION_VIEW intent; returning true below keeps the
        	// web view from loading it itself.
        	try{
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse(url));
			    activity.startActivity(intent);
        	}catch(Exception e){}
    		try {
    			String UrlCount;
    			if(bKindle){
    				UrlCount = String.format(GAE_MYAD_URL_CLICK, PTYPE_KINDLE, config.myAdValue);
    			}else{
    				UrlCount = String.format(GAE_MYAD_URL_CLICK, PTYPE_ANDROID, config.myAdValue);
    			}
				final HttpGet httpGet = new HttpGet(UrlCount);
				// The click-count GET runs on its own thread because the platform forbids network
				// calls on the main thread; failures are only printed.
				new Thread(new Runnable() {
					public void run() {
						try {
							DefaultHttpClient httpClient = new DefaultHttpClient();
							httpClient.execute(httpGet);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			 } catch (Exception e) {
				 e.printStackTrace();
			 }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            if(view == null) return;
            String title = view.getTitle();
            if(title == null) return;
            // A null title returns early and leaves the view as it is.
            if(!title.equals(ADBANNER_TITLE)){
                myAdSuccess = false;
                view.setVisibility(View.GONE);
            }
        }

		@Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl) {
        	// A blank transparent page replaces the error page so no error text shows where the ad
        	// sits.
        	final String LOAD_DATA = "<html><head><meta http-equiv=\"Content-Type\" " +
        			"content=\"text/html; charset=UTF-8\"></head><body style=\"background-color:transparent;" +
        			"margin:0pt; padding:0pt;\"></body></html>";
        	final String MIME_TYPE = "text/html";
        	final String ENCODING = "utf-8";
            view.loadData(LOAD_DATA, MIME_TYPE, ENCODING);
        }
    }
	/**
	 * Sums the header height and the heights of the banner containers that are visible; before
	 * layout these heights are 0.
	 */
	public int getHeaderHeight(){
		int addv = 0;
		if(layout_header != null){
			addv += layout_header.getHeight();
		}
		if(mAdGameScreen != null && mAdGameScreen.getVisibility() == View.VISIBLE){
			addv += mAdGameScreen.getHeight();
		}
		if(mAdTitleScreen != null && mAdTitleScreen.getVisibility() == View.VISIBLE){
			addv += mAdTitleScreen.getHeight();
		}
		return addv;
	}

	/**
	 * Visible alone is not enough; the container must also have been laid out with a non-zero
	 * height.
	 */
	public boolean isGameScreenAdVisible(){
		if(mAdGameScreen != null && mAdGameScreen.getVisibility() == View.VISIBLE && mAdGameScreen.getHeight() > 0){
			return true;
		}
		return false;
	}

	// 指定インチ幅に相当するピクセル数(画面幅を上限とする)
	public int getPixelfromInch(int inch){

		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		float dpix = getResources().getDisplayMetrics().xdpi;
		float size = widthPixels / dpix;
		if(size < inch){
			return widthPixels;
		}

		return (int)(inch / size * widthPixels);
	}
	/**
	 * Density conversion against the 160 dpi baseline; 45 dp at 480 dpi gives 135 px.
	 */
	static public float convertDpToPixel( Context context, float dp ) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * ( metrics.densityDpi / 160f );
	}

	public void setProgressBarVisiblity(int visibilityFlag){
		progressBar.setVisibility(visibilityFlag);
	}

	/**
	 * Must be called before show, since the listener only runs when the dialog appears; each
	 * button present gets the same MATCH_PARENT, weight 1 params, so all buttons share the row
	 * equally.
	 */
	public static void FixAlertDialogButton(AlertDialog alertdDialog) {
	   LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
	     LinearLayout.LayoutParams.MATCH_PARENT,
	     LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
	    //表示される前にアラートダイアログをフックしてボタン幅を揃える
	    alertdDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        public void onShow(DialogInterface dialog) {
	            AlertDialog alert = (AlertDialog) dialog;
	            Button button1 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
	            if (button1 != null) {
	                button1.setLayoutParams(buttonLp);
	            }
	            button1 = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
	            if (button1 != null) {
	                button1.setLayoutParams(buttonLp);
	            }
	            button1 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
	            if (button1 != null) {
	                button1.setLayoutParams(buttonLp);
	            }
	        }
	    });
	}

}
