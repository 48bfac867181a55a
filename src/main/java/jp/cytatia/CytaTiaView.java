/*
 * Draws a board-game position on a SurfaceView and turns touches into moves. drawGraphics paints
 * the board and pieces from buffers that setBannBuffer copies out of bann, and it records each
 * drawn piece's screen rectangle so that onTouchEvent can hit-test it. Input is a state machine on
 * fetch.status: 0 draws nothing, 1 picks a piece, 2 picks a target, 3 waits for the promotion
 * answer, 5 waits for a search or countdown, and 6 animates. An accepted move ends in Proceed or
 * ProceedTume, which commit it, redraw, and then return control to touch input or start a
 * ComSearchTask. InitInstance must run before any drawing or input, and Gc releases what it
 * allocated.
 */
package jp.cytatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.cytatia.search.BannData;
import jp.cytatia.search.Debug;
import jp.cytatia.search.Fetch;
import jp.cytatia.search.Jyouseki;
import jp.cytatia.search.KihuList;
import jp.cytatia.search.Search;

/**
 * SurfaceView that owns the board bitmaps, the sound pool, the two Timers and the per-game fetch,
 * kihu and search objects created in InitInstance. It is also the SurfaceHolder callback for its
 * own surface.
 */
public class CytaTiaView extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * Proceed and ProceedTume end the game once a move made from the non-computer branch pushes
	 * kihu.nowtesuu above this value.
	 */
	private final static int MAX_TESUU=998;
	/**
	 * Size of komarect and komakind. Board pieces fill the first slots and hand pieces follow
	 * them. onTouchEvent only scans the first MAX_KOMAKIND-10 = 40 slots.
	 */
	private final static int MAX_KOMAKIND=50;
	/**
	 * Screen pixels per board-image pixel; setZoom always gives both fields the same value. The
	 * scale stays 0 until setZoom runs with a non-zero view size, and setKomaType refuses to load
	 * piece images while it is 0.1 or less.
	 */
	private double MUL_WIDTH=0.0;
	private double MUL_HEIGHT=0.0;
	private Bitmap gracircle=null;
	private Bitmap gracircle2=null;
	private Bitmap graback=null;
	private Bitmap grabann = null;
	private Bitmap gramasu = null;
	private Bitmap gramasu2 = null;
	/**
	 * Indexed by piece kind. Slots 1..14 hold the positive kinds, and 15..28 hold the negative
	 * kinds, which are remapped as -k+14 (so -1 becomes 15). Slot 0 and slots 29..39 are never
	 * loaded.
	 */
	private Bitmap[] grakoma = null;
	/**
	 * Four turn-marker images; drawGraphics picks one for the top edge and one for the bottom edge
	 * through ka0 and ka1.
	 */
	private Bitmap[] grateban = null;
	/**
	 * Indices into granumber for the row and column coordinate strips, in normal and reversed
	 * orientation.
	 */
	private final static int GRA_NUMBER_ROW_NORMAL = 0;
	private final static int GRA_NUMBER_ROW_REV = 1;
	private final static int GRA_NUMBER_COL_NORMAL = 2;
	private final static int GRA_NUMBER_COL_REV = 3;
	private Bitmap[] granumber = null;
	/**
	 * drawOldProblemsButton uses entry 1 when fetch.tumeflag is set and entry 0 when
	 * fetch.katikireflag is set.
	 */
	private Bitmap[] gracoin = null;
	/**
	 * Entry 0 is the normal banner and entry 1 the pressed one. onTouchEvent hit-tests against the
	 * bounds last set on entry 0.
	 */
	private NinePatchDrawable[] grabanner = null;
	/**
	 * Offscreen bitmap the size of the view, drawn through mCanvas. On API O and later, every full
	 * redraw lands here before it is copied to the surface, and drawAnimationKoma copies from it
	 * to erase the moving piece's previous spot.
	 */
	private Bitmap grabuffer=null;
	private Canvas mCanvas=null;
	private Paint gpaint=new Paint();
	private CytaTia context=null;
	/**
	 * One flag per square code x*10+y, filled by kihu.setMovable and drawn as circles.
	 * FetchCancel, graReset and an accepted move clear it.
	 */
	private boolean[] movable=null;
	public BannData bann = null;
	private Debug debug = null;
	public Search search = null;
    public ComSearchTask comtask = null;

	/**
	 * Piece-set and board types last loaded by setKomaType. The initial -1 makes the first real
	 * call load images.
	 */
	private int nkomatype = -1;
	private int nboardtype = -1;
	/**
	 * These sizes are in board-image pixels and are scaled by MUL_WIDTH/MUL_HEIGHT when drawn. For
	 * example, the left edge of column x is BANN_LEFT_MARGIN + KOMA_WIDTH_USE*(9-x).
	 */
	private static int BANN_LEFT_MARGIN = 24;
	private static int BANN_TOP_MARGIN = 24;
	private static int BANN_WIDTH = 814;
	private static int BANN_HEIGHT = 907;
	private static int KOMA_WIDTH_USE = 85;
	private static int KOMA_HEIGHT_USE = 95;
	/**
	 * Screen-pixel origin and bottom of the scaled board, computed by setZoom. They are static, so
	 * every instance shares them.
	 */
	private static int BANN_LEFT;
	private static int BANN_TOP;
	private static int BANN_BOTTOM;
	/**
	 * Snapshot of bann.getbann for codes 0..127. Drawing reads only this snapshot, so trial moves
	 * made on bann during touch validation never show up on screen.
	 */
	private int[] bann_buffer = new int[128];
	/**
	 * Snapshot of bann.getmotidata, indexed [side][kind]. Row 0 is drawn below the board and row 1
	 * above it, and kinds 1..13 are read.
	 */
	private int[][] motidata_buffer = new int[2][16];

	/**
	 * Per drawn piece, its screen rectangle plus a Point. For a board piece, x is the square code
	 * and y the signed kind. For a hand piece, x is the revdata index and y is the kind, negated
	 * for the upper side.
	 */
	private Rect[] komarect = null;
	private Point[] komakind = null;

	/**
	 * Move shown by drawArrow, encoded like fetch.te (origin*128 + destination). 0 hides the
	 * arrow. arrow_teban selects which side's hand piece an origin below 11 refers to.
	 */
	private int arrow_te;
	private int arrow_teban;
	
	/**
	 * mTimer drives animationStart frames, and mTimerRate drives the timed-mode countdown.
	 * resetInstance cancels both and sets them to null.
	 */
	private Timer mTimer=null;
	private Timer mTimerRate=null;
	private SurfaceHolder surfaceHolder;
	/**
	 * Created on the thread that runs the one-argument constructor. invalidateSurface posts every
	 * redraw to it.
	 */
	private Handler handler;
	public Fetch fetch = null;
	public KihuList kihu=null;
	AudioManager audioManager = null;
	private SoundPool mSp=null;
	/**
	 * Sample ids returned by mSp.load, indexed by the SOUND_* constants.
	 */
	private int[] mSpId = null;
	private final static int SOUND_CLAP=0;
	private final static int SOUND_POWER=1;
	private final static int SOUND_BEEP=2;
	private final static int SOUND_COUNT=3;
	private final static int SOUND_TRUMPET=4;
	private Handler mHandler=null;
	/**
	 * Counts 100 ms ticks during the ready/go intro, then one-second ticks during the timed mode.
	 * getTumeRateRemainingTime subtracts it from the limit.
	 */
	private int timerCount;
	/**
	 * While true, the countdown Timer keeps firing but each tick does nothing, so the displayed
	 * time freezes.
	 */
	private boolean timerRatePause;
	public int memLarge=0;
	public AnswerDataJSON answer = null;
	public KatikireAnswerDataJSON k_answer = null;
	public Scene scene;
	/**
	 * drawTextMain overlays large text only for READY, GO and END. TIMER and NOTEXT draw nothing.
	 */
	enum Scene {
		SCENE_READY,
		SCENE_GO,
		SCENE_TIMER,
		SCENE_NOTEXT,
		SCENE_END
	}
	/**
	 * Inverse of the furigoma table in animationStart: furigoma[i] = k gives revdata[k] = i, for
	 * example furigoma[4] = 13 and revdata[13] = 4. It maps a hand kind to the small index stored
	 * in komakind.x.
	 */
	private int[] revdata={
	    0,0,1,2,3,5,6,0,0,0,0,0,0,4,0,
	};
	public HashMap<String, String> jhash = null;
	public boolean jhash_wait = true;
	/**
	 * Set to true by loadKIF and resumeGame once their position is in place.
	 */
	public boolean isresume=false;
	/**
	 * Keeps the activity cast to CytaTia, registers this view for surface callbacks and creates
	 * the handler used by invalidateSurface.
	 */
	public CytaTiaView(Context context) {
		super(context);
		this.context=(CytaTia)context;
		surfaceHolder=getHolder();
		surfaceHolder.addCallback(this);
		handler=new Handler();
	}
	/**
	 * Only stores the activity. The holder field, the surface callback and the handler are set up
	 * by the one-argument constructor.
	 */
	public CytaTiaView(Context context,AttributeSet ats){
		super(context,ats);
		this.context=(CytaTia)context;
	}

	/**
	 * Must run after every change to bann that should appear on screen. Proceed, ProceedTume and
	 * the start and resume methods call it before invalidateSurface.
	 */
	public void setBannBuffer(){
		for(int i=0;i<128;i++){
			bann_buffer[i] = bann.getbann(i);
		}
		for(int i=0;i<2;i++){
			for(int j=0;j<16;j++){
				motidata_buffer[i][j] = bann.getmotidata(i, j);
			}
		}
	}
	/**
	 * Calls resetInstance first, so timers and search stop before the bitmaps they draw with are
	 * recycled. Each bitmap is recycled and nulled, and the banner drawables are only dropped.
	 * After this, InitInstance must run again before any drawing.
	 */
	public void Gc(){
		resetInstance();
        if(gracircle!=null){
            gracircle.recycle();
            gracircle=null;
        }
        if(gracircle2!=null){
        	gracircle2.recycle();
        	gracircle2=null;
        }
   	 	if (graback!=null){
   	 		graback.recycle();
   	 		graback=null;
   	 	}
   	 	if (grabann!=null){
   	 		grabann.recycle();
   	 		grabann=null;
   	 	}
   	 	if (gramasu!=null){
   	 		gramasu.recycle();
   	 		gramasu=null;
   	 	}
   	 	if (gramasu2!=null){
   	 		gramasu2.recycle();
   	 		gramasu2=null;
   	 	}
 
   	 	if (grabuffer!=null){
   	 		grabuffer.recycle();
   	 		grabuffer=null;
   	 	}
   	 	if (grakoma!=null){
   	 		int sz = grakoma.length;
   	 		for(int i=0;i<sz;i++){
   	 			if (grakoma[i] != null){
   	 				grakoma[i].recycle();
   	 				grakoma[i] = null;
   	 			}
   	 		}
   	 		grakoma = null;
   	 	}
   	 	if (grateban!=null){
   	 		int sz = grateban.length;
   	 		for(int i=0;i<sz;i++){
   	 			if (grateban[i] != null){
   	 				grateban[i].recycle();
   	 				grateban[i] = null;
   	 			}
   	 		}
   	 		grateban = null;
   	 	}
   	 	if (granumber!=null){
   	 		int sz = granumber.length;
   	 		for(int i=0;i<sz;i++){
   	 			if (granumber[i] != null){
   	 				granumber[i].recycle();
   	 				granumber[i] = null;
   	 			}
   	 		}
   	 		granumber=null;
   	 	}
   	 	if (gracoin!=null){
   	 		int sz = gracoin.length;
   	 		for(int i=0;i<sz;i++){
   	 			if (gracoin[i] != null){
   	 				gracoin[i].recycle();
   	 				gracoin[i] = null;
   	 			}
   	 		}
   	 		gracoin=null;
   	 	}
   	 	if (grabanner!=null){
   	 		int sz = grabanner.length;
   	 		for(int i=0;i<sz;i++){
   	 			if (grabanner[i] != null){
   	 				grabanner[i] = null;
   	 			}
   	 		}
   	 		grabanner = null;
   	 	}
   	 	jhash = null;
   	 	search = null;
   	 	bann = null;
   	 	kihu = null;
   	 	mSp.release();
	}
	/**
	 * Builds bann, kihu, debug, search and fetch, and loads fixed images, sounds, saved answers
	 * and settings. It must be called before any drawing or touch handling, because those read
	 * fetch, kihu and the bitmap arrays unguarded.
	 */
	public void InitInstance(int memLarge){
		Resources r = context.getResources();
		/* インスタンスの生成 */
		bann = new BannData();
		kihu = new KihuList(bann);
		debug = new Debug(bann,kihu);
		// memLarge picks one of three argument sets for Search: 2 uses the largest numbers, 1 the
		// middle ones, and any other value the smallest.
		if(memLarge==2){
			search = new Search(bann,debug,kihu,100000,200000,100);
		}
		else if(memLarge==1){
			search = new Search(bann,debug,kihu,50000,50000,10);
		}
		else{
			search = new Search(bann,debug,kihu,20000,10000,10);
		}
		fetch=new Fetch();
		fetch.index=-1;
		fetch.status=0;
		movable = new boolean[128];
		/* 盤の初期化 */
		bann.BannSyoki(0);
		/* 棋譜の初期化 */
		kihu.teban = 1;
		kihu.init_teban=1;
		fetch.analyzeflag = false;
		// Arrays are sized here but the piece and board images are filled by setKomaType. That
		// only succeeds once MUL_WIDTH exceeds 0.1, which happens through the setZoom call below.
		grakoma=new Bitmap[40];
		grateban = new Bitmap[4];
		granumber= new Bitmap[4];
		gracoin = new Bitmap[2];
		grabanner = new NinePatchDrawable[2];
		setKomaType(context.config.komatype,context.config.boardtype);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// ARGB_8888 on API O and later, RGB_565 below. setKomaType and setZoom repeat the same
		// choice.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		else{
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		/* 事前に読み込む定型的な画像 */
		graback=BitmapFactory.decodeResource(r, R.drawable.image,opt);
		gramasu=BitmapFactory.decodeResource(r,R.drawable.masu,opt);
		gramasu2=BitmapFactory.decodeResource(r,R.drawable.masu2,opt);
		gracircle=BitmapFactory.decodeResource(r,R.drawable.circle,opt);
		gracircle2=BitmapFactory.decodeResource(r,R.drawable.circle2,opt);
		granumber[GRA_NUMBER_ROW_NORMAL]=BitmapFactory.decodeResource(r, R.drawable.numberrow,opt);
		granumber[GRA_NUMBER_ROW_REV]=BitmapFactory.decodeResource(r, R.drawable.numberrowrev,opt);
		granumber[GRA_NUMBER_COL_NORMAL]=BitmapFactory.decodeResource(r, R.drawable.numbercol,opt);
		granumber[GRA_NUMBER_COL_REV]=BitmapFactory.decodeResource(r, R.drawable.numbercolrev,opt);
		gracoin[0]=BitmapFactory.decodeResource(r, R.drawable.gold,opt);
		gracoin[1]=BitmapFactory.decodeResource(r, R.drawable.blue,opt);
		grabanner[0] = (NinePatchDrawable)r.getDrawable(R.drawable.button_normal);
		grabanner[1] = (NinePatchDrawable)r.getDrawable(R.drawable.button_pressed);
		// Every slot gets its own Rect and Point so drawGraphics can overwrite fields in place
		// each frame without allocating.
		komarect = new Rect[MAX_KOMAKIND];
		komakind = new Point[MAX_KOMAKIND];
  	  	for(int ii=0;ii<MAX_KOMAKIND;ii++){
  	  		komarect[ii] = new Rect();
  	  		komakind[ii] = new Point();
  	  	}
  	  	audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The SoundPool is built in a Runnable posted to the main looper, so mSp and mSpId stay
		// null until that Runnable runs. Every play call sits in a try/catch that ignores
		// failures.
		new Handler(Looper.getMainLooper()).postDelayed(
			       new Runnable() {
			           @SuppressWarnings("deprecation")
					public void run() {
					    mSp = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
					    mSpId = new int[5];
					    mSpId[SOUND_CLAP]= mSp.load(context, R.raw.clap00,1);
					    mSpId[SOUND_POWER]= mSp.load(context, R.raw.power10,1);
					    mSpId[SOUND_BEEP]= mSp.load(context, R.raw.beep14,1);
					    mSpId[SOUND_COUNT]= mSp.load(context, R.raw.se_maoudamashii_system27,1);
					    mSpId[SOUND_TRUMPET] =mSp.load(context, R.raw.trumpet1, 1);
			           }
			       }, 0);
		// loadFile may return null; a fresh empty record replaces it so later setData and saveFile
		// calls always have an object.
		answer = AnswerDataJSON.loadFile(context);
		if(answer==null) answer = new AnswerDataJSON();
		k_answer = KatikireAnswerDataJSON.loadFile(context);
		if(k_answer==null) k_answer=new KatikireAnswerDataJSON();
		// Runs ComSearchTaskDeflate with argument 0 on the shared thread pool, so it does not
		// queue behind ComSearchTask instances started with execute.
		ComSearchTaskDeflate t = new ComSearchTaskDeflate(context);
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0L);
		gpaint.setAntiAlias(true);
		gpaint.setFilterBitmap(true);
		// First real scale computation. If the view already has a size, the change from 0 triggers
		// setKomaType and loads the piece images.
		setZoom();
		this.memLarge = memLarge;
  	  	mHandler=new Handler();
  	  	// With 300 and 45, animationStart plays 300*45/1000 = 13 steps at 1000/45 = 22 ms
  	  	// intervals.
  	  	ANIMATION_TIME=300;
  	  	ANIMATION_FRAME=45;
	}
	private static int ANIMATION_TIME;
	private static int ANIMATION_FRAME;
	/**
	 * Stops all background activity: the search in the activity, both timers and the running
	 * ComSearchTask.
	 */
	public void resetInstance(){
		try{
	        context.stopSearch();
		}
		catch(Error e){
	        Log.e("TAG","Eroor:onresetInstance");
		    Log.e("TAG", e.toString());
	        }
			if(mTimer!=null){
				mTimer.cancel();
				mTimer=null;
			}
			if(mTimerRate!=null){
				mTimerRate.cancel();
				mTimerRate=null;
			}
			// Besides cancelling the task, stopflag is raised on search, so a search loop that
			// checks it can end early.
			if(comtask!=null){
				comtask.cancel(true);
				if(search!=null) search.stopflag=true;
			}
			context.layout_result.resetInstance();
    }
 /**
  * Loads the board image and the 28 piece images for the given types. It then takes the piece cell
  * size from the loaded images, which every layout formula uses.
  */
 public void setKomaType(int nkomatype,int nboardtype){
    	String[] komasp={
    			"",
    			"sfu","skyo","skei","sgin","skaku","shi","sto","snkyo","snkei","sngin","suma","sryu","skin","sou",
    			"gfu","gkyo","gkei","ggin","gkaku","ghi","gto","gnkyo","gnkei","gngin","guma","gryu","gkin","gou"
    	};
		String st;
		Resources r = context.getResources();
    	// Returns without work when both types match the last load. It also returns while the
    	// scale is still unset, leaving the stored types unchanged, so a later call retries.
    	if (this.nkomatype == nkomatype && this.nboardtype == nboardtype) return;
		if(MUL_WIDTH <= 0.1 ) return;
    	this.nkomatype = nkomatype;
    	this.nboardtype = nboardtype;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		else{
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
		}
    			// The board image is chosen from context.config.boardtype, not from the parameter;
    			// values outside 0..4 use the first board image.
    			switch(context.config.boardtype){
    			case 0: grabann=BitmapFactory.decodeResource(r,R.drawable.gohan,opt);
    					break;
    			case 1: grabann=BitmapFactory.decodeResource(r,R.drawable.gohan2,opt);
    					break;
    			case 2: grabann=BitmapFactory.decodeResource(r,R.drawable.gohan3,opt);
    					break;
    			case 3: grabann=BitmapFactory.decodeResource(r,R.drawable.gohan4,opt);
    					break;
    			case 4: grabann=BitmapFactory.decodeResource(r,R.drawable.gohan5,opt);
    					break;
    			default:grabann=BitmapFactory.decodeResource(r,R.drawable.gohan,opt);
    					break;
    			}
    	// Types 2 and 3 share the images of 0 and 1. The field stored above keeps the unmapped
    	// value.
    	if (nkomatype == 2) nkomatype = 0;
    	else if (nkomatype == 3) nkomatype = 1;

    	switch(nkomatype){ /*こま指定*/
    	case 0:st="1s95";
    		break;
    	case 1:st="s95";
    		break;
    	case 4:st="genbe95";
    		break;
    	case 5:st="ryoko";
    		break;
    	case 6:st="eng";
    		break;
    	default: st="s95";
    		break;
    	}
    			// The resource name is komasp[i] followed by the suffix chosen above, resolved at
    			// run time through getIdentifier.
    			for(int i=1;i<=28;i++){
    				int resId = getResources().getIdentifier(komasp[i]+st, "drawable", context.getPackageName());
    				grakoma[i]=BitmapFactory.decodeResource(getResources(), resId,opt);
    			}
    	grateban[0] = BitmapFactory.decodeResource(r, R.drawable.sente_grays95,opt);
    	grateban[1] = BitmapFactory.decodeResource(r, R.drawable.sente_reds95,opt);
    	grateban[2] = BitmapFactory.decodeResource(r, R.drawable.gote_grays95,opt);
    	grateban[3] = BitmapFactory.decodeResource(r, R.drawable.gote_reds95,opt);
		// KOMA_WIDTH_USE and KOMA_HEIGHT_USE now come from the loaded piece-1 bitmap, so all
		// layout follows the actual image size.
		KOMA_WIDTH_USE = grakoma[1].getWidth();
		KOMA_HEIGHT_USE = grakoma[1].getHeight();
    }
/**
 * Recomputes the scale and board position from the current view size and the width setting,
 * reallocates the offscreen buffer when the view size changed, and calls setKomaType when the
 * scale moved.
 */
public void setZoom(){
	 double MUL_WIDTH2 = MUL_WIDTH;
	 double MUL_HEIGHT2 = MUL_HEIGHT;
	int zoom;
	// Width settings outside 90..100 fall back to 100.
	if(context.config.screenWidthRate>=90 && context.config.screenWidthRate<=100){
		zoom=context.config.screenWidthRate;
	}
	else{
		zoom=100;
	}
	// The scale is the smaller of the width fit and the height fit, where the height fit leaves
	// one piece row above and below the board. For a 1080x1920 view at zoom 100 with 95-pixel
	// pieces: min(1080/814, 1920/1097) = min(1.3268, 1.750) = 1.3268.
	MUL_WIDTH = MUL_HEIGHT = Math.min( ((double)getWidth()/BANN_WIDTH)*(zoom/100.0), ((double)getHeight()/(BANN_HEIGHT+2*KOMA_HEIGHT_USE)));
	// The board is centred horizontally. In the example, the left edge is (1080 - 814*1.3268)/2 ≈
	// 0; at zoom 90 the scale is 1.1941 and the left edge is (1080 - 972)/2 = 54.
	BANN_LEFT = (int)(getWidth()-BANN_WIDTH*MUL_WIDTH)/2;
	// The top hand row takes one scaled piece height, 126 pixels in the example. BANN_BOTTOM is
	// then 126 + 1203 = 1329, where the lower hand row starts.
	BANN_TOP = (int)(KOMA_HEIGHT_USE*MUL_HEIGHT);
	BANN_BOTTOM=BANN_TOP+(int)(BANN_HEIGHT*MUL_HEIGHT);
	if(getWidth()>0&&getHeight()>0){
		// The buffer is only replaced when its size differs from the view, so repeated calls from
		// onDrawSurface and the animation ticks cost nothing after the first.
		if(grabuffer==null||grabuffer.getWidth()!=getWidth()||grabuffer.getHeight()!=getHeight()){
			try{
				if(grabuffer!=null){
					grabuffer.recycle();
				}
			}
			catch(Exception e){
				
			}
			if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
				grabuffer=Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
			}else{
				grabuffer=Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.RGB_565);
			}
			mCanvas=new Canvas(grabuffer);
		}
	}
	// A scale change is passed on to setKomaType. That call returns immediately if the types are
	// already loaded and the scale was valid before.
	if(MUL_WIDTH2 != MUL_WIDTH || MUL_HEIGHT2 != MUL_HEIGHT)
		setKomaType(context.config.komatype,context.config.boardtype);
}

@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Drawing goes through lockCanvas in this class rather than onDraw.
		setWillNotDraw(true);
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A zero-height surface is skipped. A failure while drawing returns silently, and the
		// finally block still posts any locked canvas.
		if(height==0) return;
		Canvas c=null;
		try{
			c=surfaceHolder.lockCanvas();
			onDrawSurface(c);
		}catch(Exception e){
			return;
		}finally{
			if (c!=null){
				surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	/**
	 * Refreshes the header text right away and queues a full redraw on handler, so callers on any
	 * thread can request a repaint.
	 */
	synchronized public void invalidateSurface(){
		context.setHeaderText();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Canvas c=null;
				try{
					c=surfaceHolder.lockCanvas();
					if(c!=null){
						// On API O and later, the frame is composed in grabuffer and then copied
						// to the surface, so grabuffer always holds the last full frame. Below O,
						// the surface canvas is drawn directly.
						if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
							onDrawSurface(mCanvas);
							drawTextMain(mCanvas);
							c.drawBitmap(grabuffer, new Rect(0,0,getWidth(),getHeight()), new Rect(0,0,getWidth(),getHeight()), gpaint);
						}
						else{
							onDrawSurface(c);
							drawTextMain(c);
						}
					}
				}catch(Exception e){
					Log.e("invalidateSurface", e.toString());
				}finally{
					if(c!=null){
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		});
	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}
	/**
	 * setZoom runs before each full draw, so a size or setting change takes effect on the next
	 * redraw.
	 */
	protected void onDrawSurface(Canvas c){
		setZoom();
		drawGraphics(c,fetch.koma);
    }
	/**
	 * Draws the centred intro or end word for the timed mode over the board. It is used only by
	 * invalidateSurface, after the board is drawn.
	 */
	private void drawTextMain(Canvas canvas) {
		double inch = CytaTia.getDisplayInch(context.getResources().getDisplayMetrics());

		if((scene==Scene.SCENE_READY||scene==Scene.SCENE_GO||scene==Scene.SCENE_END)){
			String str="";
			if(scene==Scene.SCENE_READY){
				str="用　意";
			}
			else if(scene==Scene.SCENE_GO){
				str="始　め";
			}
			else if(scene==Scene.SCENE_END){
				str="終了";
			}
			gpaint.setTypeface(Typeface.DEFAULT_BOLD);
			gpaint.setTextAlign(Align.CENTER);
			gpaint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity*96.0f);
			FontMetrics metrics=gpaint.getFontMetrics();
			// Shifting the baseline by half of ascent plus descent centres the glyphs vertically
			// on getHeight()/2.
			float offset=-1.0f*(metrics.ascent+metrics.descent)/2.0f;
			gpaint.setColor(Color.BLACK);
			// A black stroke pass followed by a red fill pass gives the text an outline.
			gpaint.setStrokeWidth(2.0f);
			gpaint.setStyle(Style.STROKE);
			canvas.drawText(str, getWidth()/2,getHeight()/2+offset, gpaint);
			gpaint.setColor(Color.RED);
			gpaint.setStrokeWidth(0.0f);
			gpaint.setStyle(Style.FILL);
			canvas.drawText(str, getWidth()/2,getHeight()/2+offset, gpaint);
		}
	}


    /**
     * Full redraw of one frame into c. It also rebuilds komarect and komakind, which touch
     * handling, animation and the arrow read afterwards. Returns false without drawing while
     * fetch.status is 0.
     */
    private boolean drawGraphics(
    		Canvas c,
    		int koma
    ){
    	int kind;
    	Rect src = new Rect(0,0,KOMA_WIDTH_USE,KOMA_HEIGHT_USE);
    	Rect rect=new Rect();
    	if(fetch.status == 0)
    		return false;
    	// The background is tiled downward height/tileHeight + 1 times, each copy stretched to the
    	// full width, so the last tile covers any remainder.
    	for(int i=0;i<getHeight() / graback.getHeight() + 1;i++){
    		c.drawBitmap(
    				graback,
    				new Rect(0,0,graback.getWidth(),graback.getHeight()),
    				new Rect(0,i*graback.getHeight(),getWidth(),i*graback.getHeight()+graback.getHeight()),
    				gpaint);
    	}
    	/* 盤の描画 */
    	c.drawBitmap(
    			grabann ,
    			new Rect(0,0,BANN_WIDTH,BANN_HEIGHT),
    			new Rect(BANN_LEFT,BANN_TOP,BANN_LEFT + (int)(BANN_WIDTH * MUL_WIDTH),BANN_TOP + (int)(BANN_HEIGHT * MUL_HEIGHT)),
    			gpaint
    	);
    	// When kihu.isrev is 1, the column strip is drawn along the board's top edge; otherwise
    	// the reversed strip goes along its bottom edge. The row strip always hugs the right edge.
    	if(kihu.isrev==1){
    	/* 数字の描画 */
    		c.drawBitmap(
    			granumber[GRA_NUMBER_COL_NORMAL] ,
    			new Rect(0,0,granumber[GRA_NUMBER_COL_NORMAL].getWidth(),granumber[GRA_NUMBER_COL_NORMAL].getHeight()),
    			new Rect(BANN_LEFT,BANN_TOP,BANN_LEFT + (int)(BANN_WIDTH * MUL_WIDTH),BANN_TOP + (int)(granumber[GRA_NUMBER_COL_NORMAL].getHeight() * MUL_HEIGHT)),
    			gpaint
    		);
    	c.drawBitmap(
    			granumber[GRA_NUMBER_ROW_NORMAL] ,
    			new Rect(0,0,granumber[GRA_NUMBER_ROW_NORMAL].getWidth(),granumber[GRA_NUMBER_ROW_NORMAL].getHeight()),
    			new Rect(BANN_LEFT + (int)(BANN_WIDTH * MUL_WIDTH) - (int)(granumber[GRA_NUMBER_ROW_NORMAL].getWidth() * MUL_WIDTH),BANN_TOP,BANN_LEFT + (int)(BANN_WIDTH * MUL_WIDTH),BANN_TOP + (int)(BANN_HEIGHT * MUL_HEIGHT)),
    			gpaint
    		);
    	}
    	else{
    		c.drawBitmap(
        			granumber[GRA_NUMBER_COL_REV] ,
        			new Rect(0,0,granumber[GRA_NUMBER_COL_NORMAL].getWidth(),granumber[GRA_NUMBER_COL_NORMAL].getHeight()),
        			new Rect(BANN_LEFT,BANN_TOP + (int)(BANN_HEIGHT * MUL_HEIGHT)-(int)(granumber[GRA_NUMBER_COL_NORMAL].getHeight() * MUL_HEIGHT),BANN_LEFT + (int)(BANN_WIDTH * MUL_WIDTH),BANN_TOP + (int)(BANN_HEIGHT * MUL_HEIGHT)),
        			gpaint
        		);
    		c.drawBitmap(
        			granumber[GRA_NUMBER_ROW_REV] ,
        			new Rect(0,0,granumber[GRA_NUMBER_ROW_REV].getWidth(),granumber[GRA_NUMBER_ROW_REV].getHeight()),
        			new Rect(BANN_LEFT + (int)(BANN_WIDTH * MUL_WIDTH) - (int)(granumber[GRA_NUMBER_ROW_REV].getWidth() * MUL_WIDTH),BANN_TOP,BANN_LEFT + (int)(BANN_WIDTH * MUL_WIDTH),BANN_TOP + (int)(BANN_HEIGHT * MUL_HEIGHT)),
        			gpaint
        		);
    	}
    	/* 手番の表示（上側・下側） */
   	int ka0,ka1;
    	// The top and bottom markers follow teban and init_teban. With teban 1 and init_teban 1,
    	// the top uses image 2 and the bottom image 1; with teban -1 and init_teban 1, the top
    	// uses 3 and the bottom 0.
    	if(kihu.teban==1){
    		if(kihu.init_teban==1){ka0=2;ka1=1;}
    		else{ka0=0;ka1=3;}
    	}
    	else{
    		if(kihu.init_teban==1){ka0=3;ka1=0;}
    		else{ka0=1;ka1=2;}
    	}
    		c.drawBitmap(
    			grateban[ka0],
    			new Rect(0,0,grateban[ka0].getWidth(),grateban[ka0].getHeight()),
    			new Rect(getWidth()-(int)(KOMA_WIDTH_USE * MUL_WIDTH),0,getWidth(),(int)(KOMA_HEIGHT_USE * MUL_HEIGHT)),
    			gpaint
    			);
    		c.drawBitmap(grateban[ka1],
    			new Rect(0,0,grateban[ka1].getWidth(),grateban[ka1].getHeight()),
    			new Rect(getWidth()-(int)(KOMA_WIDTH_USE * MUL_WIDTH),BANN_BOTTOM,getWidth(),BANN_BOTTOM+(int)(KOMA_HEIGHT_USE * MUL_HEIGHT)),
    			gpaint
    			);
    	//直前の手の表示
    	if(kihu.nowtesuu>0){
    	// Highlights the destination of the last recorded move, kihu.kihu[nowtesuu], using one of
    	// two square images chosen by teban.
    	Bitmap img = gramasu;
    	Bitmap after = gramasu2;
    	if(kihu.teban==1) img = after;
    	rect=getBannEdgeRect(-1, bann.getbannx(BannData.NXY(kihu.kihu[kihu.nowtesuu])), bann.getbanny(BannData.NXY(kihu.kihu[kihu.nowtesuu])));
    	c.drawBitmap(img,new Rect(0,0,after.getWidth(),after.getHeight()),rect,gpaint);
		}
    	//次の手の表示
    	if (fetch.toz > 0){
    		// fetch.toz holds the square under the finger while choosing a target; 0 means none,
    		// so nothing is highlighted.
    		Bitmap img;
    		if(kihu.teban==1){
    			img = gramasu;
    		}else{
    			img = gramasu2;
    		}
			rect=getBannEdgeRect(-1, bann.getbannx(fetch.toz), bann.getbanny(fetch.toz));
    		c.drawBitmap(img,new Rect(0,0,img.getWidth(),img.getHeight()),rect,gpaint);
    	}

    	/* 将棋盤の駒の座標を決定する */
    	int count = 0;
    	// Scans squares by row, then column, over codes x*10+y with x and y in 1..9, placing each
    	// occupied square's piece into the next free slot.
    	for(int y=1;y<10;y++){
    		for(int x=1;x<10;x++){
				// Negative kinds index the second half of grakoma; for example, kind -1 draws
				// grakoma[15].
				kind = bann_buffer[x*10+y];
    			if(kind < 0)
    				kind=-kind+14;
    			if(kind!=0){
    				// Column x=9 sits leftmost at BANN_LEFT_MARGIN and column 1 at 24 + 8*85 = 704
    				// board pixels when pieces are 85 wide; row y=1 is topmost.
    				int left = BANN_LEFT + (int)((BANN_LEFT_MARGIN +KOMA_WIDTH_USE*(9-x))*MUL_WIDTH);
    				int top = BANN_TOP + (int)((BANN_TOP_MARGIN +KOMA_HEIGHT_USE*(y-1))*MUL_HEIGHT);
    				komarect[count].left = left;
    				komarect[count].top = top;
    				komarect[count].right = left + (int)(KOMA_WIDTH_USE * MUL_WIDTH);
    				komarect[count].bottom = top + (int)(KOMA_HEIGHT_USE * MUL_HEIGHT);
    				// The unnegated kind is kept in y, so its sign tells which side owns the piece
    				// when onTouchEvent multiplies it by teban.
    				komakind[count].x=x*10+y;
    				komakind[count].y = bann_buffer[x*10+y];
    				drawKoma(c,x*10+y,src,kind,count);

    				count++;
    			}
    			// Target circles are drawn for every flagged square, whether it is empty or
    			// occupied.
    			if (movable[x*10+y] == true){
    				int left = BANN_LEFT + (int)((BANN_LEFT_MARGIN +KOMA_WIDTH_USE*(9-x))*MUL_WIDTH);
    				int top = BANN_TOP + (int)((BANN_TOP_MARGIN +KOMA_HEIGHT_USE*(y-1))*MUL_HEIGHT);
    				rect.left = left;
    				rect.top = top;
    				rect.right = left + (int)(KOMA_WIDTH_USE * MUL_WIDTH);
    				rect.bottom = top + (int)(KOMA_HEIGHT_USE * MUL_HEIGHT);
    				drawMovable(c,rect,kihu.teban);
    			}
   			}
    	}
    	// Total hand pieces per side decide the horizontal spacing below.
    	int num_sente = 0;
    	int num_gote = 0;
    	for(int i=1;i<14;i++){
    		num_sente += motidata_buffer[0][i]; /* 先手の場合 */
    		num_gote += motidata_buffer[1][i]; /* 後手の場合 */
    	}
    	int mgap0 = 0;
    	int mgap1;
    	/* 持ち駒の場合 */
    	if(num_sente > 0){
    		// Spacing is one piece width unless the row would overflow the board. With a 112-pixel
    		// piece on a 1080-pixel board, 5 pieces get min(112, 968/5) = 112, while 18 pieces get
    		// 968/18 = 53 and overlap.
    		mgap0=Math.min((int)(KOMA_WIDTH_USE*MUL_WIDTH),((int)(BANN_WIDTH*MUL_WIDTH)-(int)(KOMA_WIDTH_USE*MUL_WIDTH))/num_sente);
    	}
    	if(num_gote > 0){
    		mgap1=Math.min((int)(KOMA_WIDTH_USE*MUL_WIDTH),((int)(BANN_WIDTH*MUL_WIDTH)-(int)(KOMA_WIDTH_USE*MUL_WIDTH))/num_gote);
    	}
    	else{
    		mgap1=0;
    	}
    	int mleft0 = 0;
    	int mleft1 = 0;
    	// Each side's row grows left to right in kind order 1..13, with one slot per piece held,
    	// so the same kind appears as several overlapping slots.
    	for(int i=1;i<14;i++){
    		for(int j=0;j < motidata_buffer[0][i];j++){
    			komarect[count].left = mleft0+BANN_LEFT;
    			komarect[count].top = BANN_BOTTOM;
    			komarect[count].right = komarect[count].left + (int)(KOMA_WIDTH_USE * MUL_WIDTH);
    			komarect[count].bottom = komarect[count].top + (int)(KOMA_HEIGHT_USE * MUL_HEIGHT);
    			// x stores the revdata index and y the kind, which onTouchEvent turns into fetch.x
    			// = 0 and fetch.y = that index.
    			komakind[count].x=revdata[i];
    			komakind[count].y=i;
    			drawKoma(c,0,src,i,count);
    			count++;
    			mleft0+=mgap0;
    		}
    		for(int j=0;j < motidata_buffer[1][i];j++){
    			komarect[count].left = mleft1+BANN_LEFT;
    			komarect[count].top = 0;
    			komarect[count].right = komarect[count].left + (int)(KOMA_WIDTH_USE * MUL_WIDTH);
    			komarect[count].bottom = komarect[count].top + (int)(KOMA_HEIGHT_USE * MUL_HEIGHT);
    			komakind[count].x=revdata[i];
    			komakind[count].y=-i;
   				// Upper-side hand pieces use the negative-kind images 15..27, and their komakind.y
   				// is stored negated.
   				drawKoma(c, 0, src, 14+i, count);
    			count++;
    			mleft1+=mgap1;
    		}
    	}
    	// Remaining scanned slots get an empty -1 rectangle, which Rect.contains never matches, so
    	// pieces captured since the last frame stop being touchable.
    	while(count<MAX_KOMAKIND-10){
    		komarect[count].bottom = komarect[count].right = komarect[count].top =komarect[count].left = -1;
    		count++;
    	}
    	// The arrow and banner are drawn last so they sit on top of the pieces.
    	if(arrow_te>0){
    		drawArrow(c);
    	}
    	if(context.layout_result.getVisibility()==View.VISIBLE&&context.layout_result.bOldProblemsBannerShow){
    		drawOldProblemsButton(c);
    	}
    	return true;
    }
    /* アニメーション用コマ描画 */
    private void drawAnimationKoma(){
    	// Draws one animation step of the piece at slot fetch.index, locking only a small dirty
    	// area of the surface. grabuffer must already hold a frame drawn without that piece, as
    	// animationStart does at step 0.
    	Rect rect = new Rect();
    	Rect src = new Rect(0,0,KOMA_WIDTH_USE,KOMA_HEIGHT_USE);
    	if (fetch.index == -1)
    		return;
    	int kind = komakind[fetch.index].y;
    	if (kind < 0)
    		kind = -kind + 14;

    	// The piece is moved by fetch.count steps of (movex, movey) from its stored slot
    	// rectangle; at step 13 of 13 this is the whole distance.
    	rect.left = komarect[fetch.index].left + (int)(fetch.movex * fetch.count);
    	rect.right = komarect[fetch.index].right + (int)(fetch.movex * fetch.count);
    	rect.top = komarect[fetch.index].top + (int)(fetch.movey * fetch.count);
    	rect.bottom = komarect[fetch.index].bottom + (int)(fetch.movey * fetch.count);
    	Rect undrawRect = new Rect(rect);
    	// The dirty area is the union of the current and previous step positions, so copying
    	// grabuffer over it erases the previous image.
    	if (fetch.count > 0){
    		Rect rect2 = new Rect();

        	rect2.left = komarect[fetch.index].left + (int)(fetch.movex * (fetch.count-1));
        	rect2.right = komarect[fetch.index].right + (int)(fetch.movex * (fetch.count-1));
        	rect2.top = komarect[fetch.index].top + (int)(fetch.movey * (fetch.count-1));
        	rect2.bottom = komarect[fetch.index].bottom + (int)(fetch.movey * (fetch.count-1));
        	undrawRect.union(rect2);

    	}
    	// A 5-pixel margin covers rounding between the step rectangles.
    	undrawRect.top-=5;
    	undrawRect.left-=5;
    	undrawRect.right+=5;
    	undrawRect.bottom+=5;
    	Canvas c = null;
   		try{
    		// lockCanvas may return null; the exception that follows is caught and the step is
    		// skipped.
    		c = surfaceHolder.lockCanvas(undrawRect);
    		c.drawBitmap(grabuffer,undrawRect, undrawRect,gpaint);
    		c.drawBitmap(grakoma[kind], src, rect, gpaint);
    	}catch(Exception e){
    		return;
    	}finally{
    		if (c != null)
    			surfaceHolder.unlockCanvasAndPost(c);
    	}

    }
    /**
     * Draws the banner that starts an unsolved earlier problem, followed by a coin icon and the
     * coin count. It draws nothing unless fetch.tumeflag or fetch.katikireflag is set.
     */
    private void drawOldProblemsButton(Canvas c) {
    	Rect rect0 = new Rect();
    	int tume;
    	tume = 0;
    	rect0.left = BANN_LEFT;
    	// The banner spans 8.5 piece widths starting at the board's left edge. It is drawn in the
    	// top hand row, from y = 0 down one piece height.
    	rect0.right=(int)(BANN_LEFT + KOMA_WIDTH_USE*8.5f*MUL_WIDTH);
    	rect0.top = BANN_BOTTOM;
    	rect0.bottom = (int)(BANN_BOTTOM + KOMA_HEIGHT_USE*MUL_HEIGHT);
    	int top = 0;
    	int bottom = (int)(0 + KOMA_HEIGHT_USE*MUL_HEIGHT);
    	int width = rect0.right-rect0.left;
    	int height = rect0.bottom-rect0.top;
    	if(fetch.tumeflag){
    		tume = 1;
    	}
    	else if(fetch.katikireflag){
    		tume = 0;
    	}
    	else{
    		return;
    	}
    	int col = 0;
    	if(context.layout_result.bOldProblemsBannerPressed) col = 1;
    	grabanner[col].setBounds(rect0.left,top,rect0.right,bottom);
    	grabanner[col].draw(c);

    	Rect padding = new Rect();
    	grabanner[col].getPadding(padding);
    	// Text size is the smaller of 60% of the banner's inner height and a width share that fits
    	// the 13-character label.
    	float tsize = Math.min(	((height)-padding.top-padding.bottom)*0.6f,(width)*0.65f/13f);
		gpaint.setTypeface(Typeface.DEFAULT_BOLD);
		gpaint.setTextAlign(Align.LEFT);
		gpaint.setTextSize(tsize);
		FontMetrics metrics=gpaint.getFontMetrics();
		float offset=-1.0f*(metrics.ascent+metrics.descent)/2.0f;
		String txtProblems = "未クリアの過去問に挑戦する";
		gpaint.setColor(Color.WHITE);
		gpaint.setStrokeWidth(1.0f);
		gpaint.setStyle(Style.FILL);
		float txtLeft = rect0.left + padding.left;
		float txtBottom = (bottom+top)/2+offset;
		c.drawText(txtProblems, txtLeft, txtBottom, gpaint);
		// The coin icon starts 13.5 text sizes after the label start, just past the 13 characters;
		// the count is drawn right after the icon.
		int x1bmpleft = (int)(txtLeft+(13+0.5f)*tsize);
		int x1bmpWidth = (int)(((height)-padding.top-padding.bottom)*0.9);
		c.drawBitmap(
				gracoin[tume],
				new Rect(0,0,gracoin[tume].getWidth(),gracoin[tume].getHeight()),
				new Rect(x1bmpleft,0+padding.top,x1bmpleft+x1bmpWidth,0+padding.top+x1bmpWidth),
				gpaint
				);
		c.drawText(String.format("×%s",context.coin.getCoinString()),x1bmpleft+x1bmpWidth,txtBottom,gpaint);
    }
	/**
	 * Draws one piece into its slot. The piece being animated is skipped while status is 6 so that
	 * grabuffer holds the board without it. A selected piece gets a highlight square underneath.
	 */
	private void drawKoma(Canvas c,int xy, Rect src,int komakind,int count){
		if(fetch.status == 6 && fetch.index == count)return;
		if(fetch.index == count){
			Bitmap img = gramasu;
			Bitmap after = gramasu2;
			if(kihu.teban!=1) img = after;
			Rect rect = getBannEdgeRect(count,-1,-1);
			c.drawBitmap(img,src,rect,gpaint);
		}
		c.drawBitmap(grakoma[komakind], src, komarect[count], gpaint);
    }
	/**
	 * Draws a target circle only when the config navi option is on; teban 1 uses the first circle
	 * image and any other value the second.
	 */
	private void drawMovable(Canvas c,Rect rect,int teban){
		if(!context.config.navi){
			return;
		}
		if(teban==1){
			c.drawBitmap(gracircle,new Rect(0,0,gracircle.getWidth(),gracircle.getHeight()),rect,gpaint);
		}
		else{
			c.drawBitmap(gracircle2,new Rect(0,0,gracircle.getWidth(),gracircle.getHeight()),rect,gpaint);
		}
    }
	/**
	 * Starts the move animation for fetch.te. It finds the slot of the moving piece, computes a
	 * per-step offset to the destination, sets status 6 and runs frames on mTimer until Proceed or
	 * ProceedTume commits the move.
	 */
	public void animationStart() {
		int[] furigoma = new int[]{1,2,3,4,13,5,6};
		int foundindex = MAX_KOMAKIND;
		int bnxf,bnyf,bnxt,bnyt,pos_f;
		// 300 ms at 45 frames per second gives 13 steps, truncated from 13.5.
		int loopCount = ANIMATION_TIME * ANIMATION_FRAME / 1000;
		pos_f = BannData.OXY(fetch.te);
		bnxt = BannData.NXY(fetch.te);
		bnxf = bann.getbannx(bnxt);
		bnyf = bann.getbanny(bnxt);
		int xy_from = 0;
		int koma_from = 0;
		// An origin of 11 or more is a board square. A smaller value indexes furigoma, giving the
		// kind of the dropped hand piece, signed by teban.
		if(pos_f >= 11){
			xy_from = pos_f;
			koma_from = bann_buffer[xy_from];
			bnxt = bann.getbannx(xy_from);
			bnyt = bann.getbanny(xy_from);
		}
		else{
			koma_from = furigoma[pos_f]*kihu.teban;
			bnxt =0; bnyt = 0;
		}
		// A board piece is matched by square code and a hand piece by signed kind; the first match
		// wins.
		for(int iii = 0;iii < MAX_KOMAKIND;iii++){
			if(komakind[iii].x >= 11 && bnxt*10+bnyt == komakind[iii].x || komakind[iii].x < 11 && komakind[iii].y == koma_from){
				fetch.index = iii;
				foundindex = iii;
				break;
			}
		}
		if (foundindex != MAX_KOMAKIND){
			fetch.count = 0;
			// Distance from the slot's left edge to the destination column, divided into 13 equal
			// steps.
			fetch.movex = BANN_LEFT +
					(BANN_LEFT_MARGIN + KOMA_WIDTH_USE*((9-bnxf))) * MUL_WIDTH
					- komarect[foundindex].left;
			fetch.movex /= loopCount;
			fetch.movey = BANN_TOP +
					(BANN_TOP_MARGIN + KOMA_HEIGHT_USE*(bnyf-1)) * MUL_HEIGHT
					- komarect[foundindex].top;
			fetch.movey /= loopCount;
		}
		else{
			fetch.count = loopCount;
		}
		// When no slot matched or fetch.te is 0, the count starts at the last step, so the
		// animation finishes on the next tick.
		if(fetch.te==0)
			fetch.count = loopCount;
		fetch.status = 6;
		mTimer=new Timer();
	    // Ticks run on the Timer thread but each is re-posted to mHandler, so all drawing and
	    // state changes happen on that handler's thread.
	    mTimer.scheduleAtFixedRate(new TimerTask(){
	       public void run() {
	    	   mHandler.post(new Runnable(){
	    		   public synchronized void run(){
	    			   // Past the last step, the timer stops and the move is committed.
	    			   // fetch.count is then set to -999 so that queued ticks fall through both
	    			   // branches.
	    			   if(fetch.count>loopCount){
	    				   	if(mTimer!=null){mTimer.cancel();}
	    				   	mTimer=null;
					       try{Thread.sleep(100);}catch(Exception e){}
	    				   if(fetch.tumeflag){
	    					   ProceedTume(fetch.tume_result);
	    				   }
	    				   else{
	    					   Proceed();
	    				   }
			    			fetch.count=-999;
			    			fetch.index = -1;
	    			   }
	    			   else if (fetch.count>=0){
	    				   setZoom();
	    				   if(fetch.count<=0){
	    					   drawGraphics(mCanvas, fetch.koma);
	    				   }
	    				   drawAnimationKoma();
	    				   fetch.count++;
	    			   }
	    		   }
	    	   });
	       }
	      },0,1000/ANIMATION_FRAME
	    );
	}

	/**
	 * Handles the result banner, then piece selection and target choice according to fetch.status.
	 * It always returns true, so every gesture stays with this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		int x,y;
		x = (int)event.getX();
		y = (int)event.getY();
		// A minimized result layout absorbs the touch and restores itself; no board input happens.
		if(context.layout_result.isMinimize()){
			context.layout_result.restoreLayout();
			return true;
		}
		// Banner press tracking: down inside marks it pressed, moving out clears it, and up while
		// pressed starts the old problem. The touch then continues into board handling.
		if(context.layout_result.getVisibility()==View.VISIBLE&&context.layout_result.bOldProblemsBannerShow){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				if(grabanner[0].getBounds().contains(x, y)){
					context.layout_result.bOldProblemsBannerPressed = true;
					invalidateSurface();
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_UP){
				if(context.layout_result.bOldProblemsBannerPressed){
					context.layout_result.startOldProblemsDirectly();
				}
				else{
					context.layout_result.bOldProblemsBannerPressed=false;
					invalidateSurface();
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE){
				if(context.layout_result.bOldProblemsBannerPressed){
					if(!grabanner[0].getBounds().contains(x, y)){
						context.layout_result.bOldProblemsBannerPressed=false;
						invalidateSurface();
					}
					
				}
			}
		}
		/* カーソルを移動させている場合 */
		if(( event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE)
				&& fetch.status == 1
				)
		{
			// In status 1, every down or move re-picks the piece under the finger. Only pieces
			// whose signed kind has the same sign as teban can be selected.
			boolean isFetched=false;
			// Hit-testing uses the rectangles from the last drawGraphics call and scans all 40
			// slots, so with overlapping hand pieces the last match wins.
			for(int i=0;i < MAX_KOMAKIND-10;i++){
				if(komarect[i].contains(x,y)){
					if(komakind[i].y*kihu.teban > 0){
						fetch.x=(komakind[i].x)/10;
						fetch.y=(komakind[i].x)%10;
						fetch.koma=komakind[i].y;
						fetch.index = i;
						arrow_te = 0;
						invalidateSurface();
						isFetched=true;
					}
				}
			}
			// Touching anything other than an own piece clears the selection, so a later up in
			// status 1 does nothing.
			if(!isFetched){
				fetch.x=-1;
				fetch.index = -1;
				invalidateSurface();
			}
		}
		/* 一覧を作っている場合 */
		if((event.getAction() == MotionEvent.ACTION_UP)
				&& fetch.status == 1
				&& fetch.x != -1 )
		{
			// Lifting the finger on a selected piece moves to status 2 and asks kihu for the legal
			// target squares.
			fetch.status = 2;
			/* 可能な手の一覧 */
			try{
				kihu.setMovable(kihu.teban, fetch.x*10+fetch.y, movable);
			}catch(Exception e){
				Log.e("setMovable", e.toString());
			}
			invalidateSurface();
			
		}
		/* 可能な手を取得した上で、駒カーソルを移動させている場合 */
		else if((event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction()==MotionEvent.ACTION_MOVE)
				&& fetch.status == 2	){
			// In status 2, the finger position is tracked as a square code, and the view redraws
			// only when the square changes.
			int t=getMasume(x, y);
    		if(t!=fetch.toz){
    			fetch.toz=t;
    			invalidateSurface();
    		}
		}
		else if(event.getAction() == MotionEvent.ACTION_UP
				&& fetch.status == 2	){
			int tox;
			int toy;
			boolean f;
			// fetch.toz is cleared before validation, so the target highlight disappears whatever
			// the outcome.
			int t = fetch.toz;
			fetch.toz = 0;
			/* 現在位置は可動域に存在するか？ */
			if(t==0){
				f=false;
			}
			else{
				tox = t/10;
				toy = t%10;
				f=true;
				fetch.tox = tox;
				fetch.toy = toy;
				// Moves are encoded as origin*128 + destination. For example, 77 to 76 gives 9932;
				// a hand piece has fetch.x 0, so its origin is just the revdata index.
				fetch.te=(fetch.x*10 + fetch.y)*128+t;
			}
			if(f){
				// bann.IsEnable is the legality gate; the checks below only run when it accepts.
				f = bann.IsEnable(kihu.teban, fetch.te,false);
			}
			if(f){
				// Adds the promotion bit 32768 without asking, on these conditions: kinds 1 to 3
				// reaching the last row, and kind 3 reaching the second-to-last row. That is rows
				// 1 and 2 for teban 1, rows 9 and 8 for teban -1.
				if(kihu.teban==1){
					int abskoma = Math.abs(fetch.koma);
					if((abskoma>=1 && abskoma <= 3 && fetch.toy==1) || (abskoma == 3 && fetch.toy==2)){
						fetch.te += 32768;
					}
				}
				else if(kihu.teban==-1){
					int abskoma = Math.abs(fetch.koma);
					if((abskoma>=1 && abskoma <= 3 && fetch.toy==9) || (abskoma == 3 && fetch.toy==8)){
						fetch.te += 32768;
					}
				}
				// Whether the mover was in check is read before the trial move, because the
				// repetition rule below applies only when IsOute for the mover was false.
				boolean isOute = bann.IsOute(kihu.teban);

				/* 千日手を事前に把握する */
				if(f){
					// The move is played on bann for testing and undone by Modosu below in every
					// branch. bann_buffer is left untouched, so the screen keeps the committed
					// position.
					bann.Susumeru(kihu.teban, fetch.te);
					if(!isOute && kihu.IsSennnitite()){
						f=false;
						Toast.makeText(context,"千日手です。引き分けにする場合は対局を終了してください。",Toast.LENGTH_SHORT).show();
					}
					// A trial move that leaves the mover's own king attacked is rejected. An arrow
					// from the first attacker found to the king is stored for the next redraw.
					if(bann.IsOute(kihu.teban)){
						int ou = bann.getkomap(BannData.POS(kihu.teban),14,0);
						int p = bann.getkikinum(BannData.RPOS(kihu.teban), ou);
						if(p > 0){
							int te = bann.getkikiplace(BannData.RPOS(kihu.teban), ou, 0);
							setArrowTe(-1,te*128+ou);
						}
						else if(bann.getkikinum2(BannData.RPOS(kihu.teban), ou) > 0){
							int te = bann.getkikiplace2(BannData.RPOS(kihu.teban), ou, 0);
							setArrowTe(-1,te*128+ou);
						}
						f=false;Toast.makeText(context,"玉が取られます",Toast.LENGTH_SHORT).show();
					}
					else if(bann.IsTumi(-kihu.teban)){
						int at = BannData.OXY(fetch.te);
						if(at==0){
							f=false;Toast.makeText(context,"打ち歩詰めは禁じ手です",Toast.LENGTH_SHORT).show();
						}
					}
					bann.Modosu();
				}
				if(f){
					// Movable flags are cleared before moving on so that no circles remain in
					// later frames.
					int len = movable.length;
					for(int i=0;i<len;i++){
						movable[i]=false;
					}
					// In the check-only puzzle with teban 1, checkNariTume decides promotion and
					// commits the move; if it returns false the selection is cancelled, and if it
					// returns true the countdown pauses.
					if(fetch.tumeflag&&kihu.teban==1){
						fetch.index = -1;
						if(checkNariTume())
							pauseTumeRateTimer();
						else
							FetchCancel(0);
					}
					else{
						fetch.index = -1;
						checkNari();
					}
				}
			}
			// A rejected move is passed to FetchCancel with the target, so the cancel_type setting
			// decides whether the selection survives.
			if(!f){
				FetchCancel(t);
			}
		}
		return true;
	}

	/**
	 * Drops the selection and returns to status 1 when the target was 0 or config.cancel_type is
	 * 0. Otherwise it does nothing, leaving status 2 so another target can be picked for the same
	 * piece.
	 */
	public void FetchCancel(int t) {
		if (t==0||context.config.cancel_type ==0){
			int len = movable.length;
			for(int i=0;i<len;i++){
				movable[i]=false;
			}
			fetch.x=-1;
			fetch.y=-1;
			fetch.toz = 0;
			fetch.index = -1;
			fetch.koma = 0;
			invalidateSurface();
			fetch.status = 1;
		}
	}
	/**
	 * Clears the movable flags, selection and arrow without redrawing or changing status. fetch.x
	 * is reset to 0 here, not to -1 as in FetchCancel.
	 */
	public void graReset(){
		int len = movable.length;
		for(int i=0;i<len;i++){
			movable[i]=false;
		}
    	fetch.x=0;
    	fetch.y=0;
    	fetch.index = -1;
    	fetch.koma = 0;
    	arrow_te = 0;
    }
	/**
	 * Used only for teban 1 in the check-only puzzle. It decides promotion by trying the move on
	 * bann, requires that the move gives check, and commits it through ProceedTume. It returns
	 * false only when the move gives no check, promoted or not.
	 */
	public boolean checkNariTume(){
		int nkind = Math.abs(fetch.koma);
		int nari;
		// nari 1 means promotion is forced, and nari 2 means it is optional: kinds 1 to 6 moving
		// from the board with origin or target row 3 or less. The rows are fixed because the
		// caller only allows teban 1.
		if ((nkind >= 1 && nkind <= 3 && fetch.toy == 1) || (nkind == 3 && fetch.toy == 2)){
			nari=1;
		}
		else if(nkind >= 1 && nkind <= 6 && fetch.x != 0 && (fetch.y <= 3 || fetch.toy <= 3)){
			nari=2;
		}
		else{
			nari=0;
		}
		// Every trial below is undone by the Modosu after the branches, so bann returns to the
		// committed position.
		bann.Susumeru(kihu.teban,fetch.te);
		boolean isOute = bann.IsOute(-kihu.teban);
		// If the plain move already checks but the promoted one does not, nari becomes 0 and the
		// move is played unpromoted without asking.
		if(isOute){
			if(nari==2){
				bann.Modosu();
				bann.Susumeru(kihu.teban,fetch.te + 32768);
				isOute = bann.IsOute(-kihu.teban);
				if(!isOute){
					nari=0;
				}
			}
		}
		else{
			// If the plain move does not check, the promoted form is tried; a check there forces
			// promotion, and otherwise the move is refused with a toast.
			if(fetch.te < 32768 && (nari==1 || nari==2)){
				bann.Modosu();
				bann.Susumeru(kihu.teban,fetch.te + 32768);
				isOute = bann.IsOute(-kihu.teban);
			}
			if(isOute) nari=1;
			else{
				Toast.makeText(context,"王手になっていません", Toast.LENGTH_SHORT).show();
				nari=-1;
			}
		}
		bann.Modosu();

		// Case 2 sets status 3 and leaves completion to the dialog buttons; every other accepted
		// case commits at once.
		switch(nari){
		case -1:
			return false;
		case 1:
			if (fetch.te < 32768)
				fetch.te += 32768;
			break;
		case 2:
			fetch.status = 3;
			showNariDialog(context,"確認","成りますか？");
			return true;
		default:
			break;
		}
		ProceedTume(true);
		return true;
	}

	/**
	 * Asks whether to promote when the move starts or ends in the mover's last three rows: rows 1
	 * to 3 for teban 1, rows 7 to 9 for teban -1. Otherwise it commits the move directly.
	 */
	public void checkNari(){
		int nkind = Math.abs(fetch.koma);
		boolean n1;
		n1 = false;
		if((kihu.teban==1 && ( fetch.y <= 3 || fetch.toy <= 3) )
		|| kihu.teban==-1 && ( fetch.y >= 7 || fetch.toy >= 7 )){
			n1 = true;
		}
		// The question only applies when promotion was not already forced, the kind is 1 to 6, and
		// the piece comes from the board (fetch.x is not 0).
		if(n1 && fetch.te < 32768 && nkind >= 1 && nkind <= 6 && fetch.x != 0 ){
			fetch.status = 3;
			// In two-player games with the nariTaisen option, the question appears in the result
			// layout, and its second argument is true when teban is -1.
			if(fetch.taisenflag&&context.config.nariTaisen){
				context.dlgString="成りますか？";
				context.layout_result.showNariMessage(
						context.dlgString,
						kihu.teban==-1
						);
			}
			else
				showNariDialog(context,"確認","成りますか？");
			return;
		}
		// Moves in the puzzle mode with ansflag go through ProceedTume; all others go through
		// Proceed.
		if(fetch.tumeflag&&fetch.ansflag){
			ProceedTume(true);
		}
		else{
				Proceed();

		}
	}
	/**
	 * Switches to the check-only puzzle on the position already in bann and kihu, refreshes the
	 * buffers and waits for the player's first move in status 1.
	 */
	public void startTumeShogi(){
		context.gameStatus = CytaTia.GAME_PLAYING;
		// A coin is spent only on the first attempt at this problem name, and the attempt is saved
		// as state 1 with the board string before play starts.
		if(answer.isFirstOldProblemChallenge(fetch.qname)){
			context.coin.decCoin();
		}
		answer.setData(fetch.qname, 1, kihu.getBoardString());
		answer.saveFile(context);
		setBannBuffer();
		graReset();
		fetch.tumeflag = true;
		fetch.tumerateflag = false;
		fetch.katikireflag=false;
		fetch.taisenflag = false;
		fetch.analyzeflag = false;
		fetch.ansflag = false;
		fetch.status = 1;
		context.setMenuState(8);
		context.grid.updateView();
		Toast.makeText(context, "王手をかけてください", Toast.LENGTH_SHORT).show();
		invalidateSurface();
	}
	/**
	 * Loads problem fetch.qid into a fresh board and record, then plays a ready/go intro before
	 * the timed search starts. Status stays 5 during the intro, so touches are ignored.
	 */
	public void startTumeRateShogi(){
		timerCount=0;
		scene=Scene.SCENE_READY;
		fetch.status = 5;
		Jyouseki jouseki = new Jyouseki();
		fetch.tumeflag = true;
		fetch.tumerateflag = true;
		fetch.katikireflag = false;
		fetch.taisenflag = false;
		fetch.analyzeflag = false;
		fetch.ansflag = false;
		bann.BannSyoki(0);
		kihu.Reset();
		search.jiki.Reset();
		// The stored problem data is decoded by Jyouseki and placed on bann for the first side.
		byte[] list = jouseki.decode(context.tumeratelist.board[fetch.qid]);
		jouseki.DecodeCheck(list, list.length, bann, 1);
		kihu.init_teban = 1;
		kihu.teban = 1;
		kihu.isrev = 1;
		kihu.player[0]=0;
		kihu.player[1]=1;
		context.setMenuState(8);
		/* 待った残数の設定 */
		fetch.mattaremaining = context.tumeratelist.matta[fetch.qid];
		context.grid.updateView();
		setBannBuffer();
		graReset();
		invalidateSurface();
		if(mTimerRate!=null){
			mTimerRate.cancel();mTimerRate=null;
		}
		mTimerRate = new Timer();
		// Intro ticks run every 100 ms after 1.5 s. Ticks 1 to 4 show the ready text and 5 to 10
		// the go text, and tick 11 (about 2.5 s) switches to the timer scene, enables input and
		// starts the one-second countdown.
		mTimerRate.schedule(new TimerTask() {
			@Override
			public void run() {		mHandler.post(new Runnable(){
		  		   public void run(){
		  			   if(scene==Scene.SCENE_GO||scene==Scene.SCENE_READY){
	   					   invalidateSurface();
	   					   timerCount++;
	   					   if(timerCount>=5){
	   						   scene=Scene.SCENE_GO;
	   					   }
	   					   else{
	   						   scene=Scene.SCENE_READY;
	   					   }
	   					   if(timerCount>10){
	   						   mTimerRate.cancel();
	   						   mTimerRate=null;
	   						   scene=Scene.SCENE_TIMER;
	   						   fetch.status = 1;
	   						   startTumeRateTimer();
	   					   }
		  			   }
		  		   }
		  		});
			}
		},1500,100);
	}
	/**
	 * Seconds left in the timed mode. After the first move (nowtesuu above 1), the per-move limit
	 * tume_limit2 applies unless it is -1; otherwise the problem-wide tume_limit applies. With a
	 * limit of 60 and 55 ticks elapsed, 5 is returned.
	 */
	public int getTumeRateRemainingTime(){
		int ret=0;
		if(kihu.nowtesuu>1&&context.tumeratelist.tume_limit2[fetch.qid]!=-1){
			ret=context.tumeratelist.tume_limit2[fetch.qid]-timerCount;
		}
		else{
			ret=context.tumeratelist.tume_limit[fetch.qid]-timerCount;
		}
		return ret;

	}
	/**
	 * Starts or resumes the countdown. A new Timer is created only when none exists; otherwise
	 * only the pause flag is lifted.
	 */
	private void startTumeRateTimer(){
		/*タイマの開始*/
		timerRatePause=false;
		if(mTimerRate==null){
			timerCount=0;
			mTimerRate = new Timer();
			mTimerRate.schedule(new TimerTask() {
				@Override
				public void run() {		mHandler.post(new Runnable(){
			  		   public void run(){
			  			   if(timerRatePause==false){
			  				   scene=Scene.SCENE_TIMER;
			  				   timerCount++;
			  				   invalidateSurface();
			  				   // At 0 or below the attempt fails; during the last 10 seconds each
			  				   // tick plays the count sound.
			  				   if(getTumeRateRemainingTime()<=0){
			  						TumeRateFailureProc();
			  				   }
			   				   else if(getTumeRateRemainingTime()<=10){
			   					if(isSoundEnabled()){
										try{mSp.play(mSpId[SOUND_COUNT],1.0f,1.0f,0,0,1.0f);	}catch(Exception e){};
			   					}
			   				   }
			  		  	   }
			  		   }
			  		});
				}
			},1000,1000);
		}
		// With a per-move limit, the elapsed count restarts on every resume, so each of the
		// player's turns gets the full tume_limit2.
		if(context.tumeratelist.tume_limit2[fetch.qid]!=-1)
			timerCount=0;
	}
	/**
	 * Ends a timed attempt as a failure: plays the beep, freezes the countdown and shows the
	 * failure result.
	 */
	public void TumeRateFailureProc(){
		if(isSoundEnabled()){try{mSp.play(mSpId[SOUND_BEEP],1.0f,1.0f,0,0,1.0f);	}catch(Exception e){};}
		pauseTumeRateTimer();
		context.gameStatus = CytaTia.GAME_END;
		context.layout_result.showEndTumeRateMessage(false);
	}
	private void pauseTumeRateTimer(){
		timerRatePause=true;
	}
	/**
	 * Starts the play-to-win puzzle from the current position. It spends a coin on the first
	 * attempt and records the attempt with the move count and lesson before input opens in status
	 * 1.
	 */
	public void startKatikireShogi(String tesuu,int lesson){
		context.gameStatus = CytaTia.GAME_PLAYING;
		if(k_answer.isFirstOldProblemChallenge(fetch.qname)){
			context.coin.decCoin();
		}
		k_answer.setData(fetch.qname, 1, tesuu, lesson);
		k_answer.saveFile(context);

		fetch.tumeflag=false;
		fetch.tumerateflag=false;
		fetch.katikireflag=true;
		fetch.taisenflag = false;
		fetch.analyzeflag = false;

		fetch.ansflag=false;
		fetch.status = 1;
		context.setMenuState(1);
		context.grid.updateView();
		Toast.makeText(context, "この局面から勝ち切ってください", Toast.LENGTH_SHORT).show();

		setBannBuffer();
		graReset();
		invalidateSurface();
	}
	/**
	 * Commits fetch.te for the side to move, redraws, and then decides among game end, the
	 * player's next move and a computer search. A te of 0 commits nothing and goes straight to the
	 * end-of-game branch.
	 */
	public void Proceed(){

		fetch.x=-1;
		fetch.y=-1;
		boolean isCom = false;
		// isCom is taken from the mover's player entry before teban flips, so it describes the
		// side that just moved.
		if(kihu.player[BannData.POS(kihu.teban)]==0){
			isCom = true;
		}
		// Keeps the low 16 bits of the encoded move; bit 32768 marks promotion.
		fetch.te=fetch.te & 0xffff;
	    if(fetch.te!=0){
	    	kihu.WriteKihu(fetch.te, 0);
	      	bann.Susumeru(kihu.teban,fetch.te);
	      	kihu.teban*=-1;
			kihu.nowtesuu++;
			// In analysis mode the record is truncated at the new move and the record list is
			// refreshed; otherwise maxtesuu simply grows.
			if(fetch.analyzeflag){
				kihu.maxtesuu=kihu.nowtesuu;
				context.layout_kihu.refreshData();
				context.layout_kihu.refreshView(context.ken1view.kihu.nowtesuu-1);
			}
			else{
				kihu.maxtesuu++;
			}
			kihu.setKihuHash();
	      	if(isSoundEnabled()){try{mSp.play(mSpId[SOUND_CLAP],1.0f,1.0f,0,0,1.0f);	}catch(Exception e){};}

	      	setBannBuffer();
	      	invalidateSurface();
	    }

	    // The game ends when the side now to move is mated or no move was given. The message shown
	    // depends on the analysis, katikire and two-player flags and on isCom.
	    if(bann.IsTumi(kihu.teban) || fetch.te==0){
	       if( fetch.analyzeflag ){
	    	  Toast.makeText(context,"本局面で詰みです。",Toast.LENGTH_SHORT).show();
	       }
	       else if(!isCom && fetch.te!=0){
	    	 if(kihu.player[BannData.RPOS(kihu.teban)]<=1){
	    		 context.layout_result.setEasyAdOn();
	    	 }
	    	 showEndDialog(context,"終局","あなたの負けです");
	       }
	       else{
	    	   if(fetch.katikireflag){
	    		   k_answer.setData(fetch.qname, 2, null,kihu.player[1]);
	    		   k_answer.saveFile(context);
	    	   }
		      	if(isSoundEnabled()){try{mSp.play(mSpId[SOUND_POWER],1.0f,1.0f,0,0,1.0f);	}catch(Exception e){};}
		    	 // In a two-player game, the side to move has lost; comparing teban with
		    	 // init_teban picks which of the two win messages to show.
		    	 if(fetch.taisenflag){
			    	 if(kihu.teban==kihu.init_teban){
				    	 showEndDialog(context,"終局","後手の勝ちです");
			    	 }
			    	 else{
				    	 showEndDialog(context,"終局","先手の勝ちです");
			    	 }
		    	 }
		    	 else{
		    		 if(kihu.player[BannData.POS(kihu.teban)]==-1&&kihu.nowtesuu>=100)
		    		 {
			    		 context.layout_result.setEasyAdOn();
			    	 }
			    	 showEndDialog(context,"終局","あなたの勝ちです");
		    	 }
		       }
	    	}
	    else{
	    	// The move limit only ends the game in the non-computer branch.
	    	if(!isCom && kihu.nowtesuu>MAX_TESUU){
		    	showEndDialog(context,"終局","指し手の上限を超えたので終了します");
		    	return;
	    	}
	    	// Input returns to touch in status 1 after the player's own moves, in analysis and in
	    	// two-player games. A pending instflag prompt is shown once here.
	    	if( !isCom || fetch.analyzeflag || fetch.taisenflag ){
	    		if(fetch.instflag){
	    			fetch.instflag=false;
	    			Toast.makeText(context,"あなたの手番です",Toast.LENGTH_SHORT).show();
	    		}
	    		fetch.status = 1;
	    	}
	    	else{
	    		//思考開始
	    		fetch.status = 5;
	    		// Otherwise the computer searches in mode 0 with status 5, after repetition data
	    		// is prepared.
	    		kihu.setSennnitite();
	    		comtask = new ComSearchTask(context);
	    		comtask.execute(0L);
	    	}
	    }

	}
	/**
	 * Puzzle version of Proceed. After the move it reports a mated own king or a lost mate,
	 * announces success when the defending side is mated, and otherwise starts the next search or
	 * returns input to the player. f is false when the search reported no mate.
	 */
	public void ProceedTume(boolean f){
		fetch.x=-1;
		fetch.y=-1;
		boolean isCom = false;
		if(kihu.player[BannData.POS(kihu.teban)]==0){
			isCom = true;
		}
		fetch.te=fetch.te & 0xffff;
	    if(fetch.te!=0){
	    	kihu.WriteKihu(fetch.te, 0);
	      	bann.Susumeru(kihu.teban,fetch.te);
	      	kihu.teban*=-1;
			kihu.nowtesuu++;
			if(fetch.ansflag){
				kihu.maxtesuu=kihu.nowtesuu;
				context.layout_kihu.refreshData();
				context.layout_kihu.refreshView(context.ken1view.kihu.nowtesuu-1);
			}
			else{
				kihu.maxtesuu++;
			}
	      	setBannBuffer();
	      	if(isSoundEnabled()){try{mSp.play(mSpId[SOUND_CLAP],1.0f,1.0f,0,0,1.0f);	}catch(Exception e){};}
	      	invalidateSurface();
	    }

	    // These toasts only inform; play continues below.
	    if(!isCom&& bann.IsTumi(kihu.teban)){
	    	Toast.makeText(context,"自玉が詰んだので不正解です。",Toast.LENGTH_SHORT).show();
	    }
	    else if(!isCom&& !f&&!fetch.tumerateflag&&context.config.notTumiDisplay){
	    	Toast.makeText(context,"もう詰まないようです",Toast.LENGTH_SHORT).show();
	    }
	    // Success is reached when isCom is set and the side to move is mated or no reply exists.
	    // In answer-display mode, only a toast is shown.
	    if(isCom && (bann.IsTumi(kihu.teban) || fetch.te==0)){
	    	if( fetch.ansflag ){
	    		Toast.makeText(context,"本局面で詰みです。",Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	if(isSoundEnabled()){
	    		if(fetch.tumerateflag&&fetch.qlevel==CytaTia.MAX_TUMERATE_LEVEL){
	    			try{mSp.play(mSpId[SOUND_TRUMPET],1.0f,1.0f,0,0,1.0f);	}catch(Exception e){}
	    		}
	    		else{
	    			try{mSp.play(mSpId[SOUND_POWER],1.0f,1.0f,0,0,1.0f);	}catch(Exception e){}
	    		}
	    	}
	    	// Stops timers and search before showing the result, so the countdown cannot fail a
	    	// solved timed problem.
	    	resetInstance();
	    	if(fetch.tumerateflag){
	    		context.gameStatus = CytaTia.GAME_END;
	    		context.layout_result.showEndTumeRateMessage(true);
	    	}
	    	else{
	    		showEndDialog(context, "正解", "正解！詰みました");
	    		answer.setData(fetch.qname, 2, null);
	    		answer.saveFile(context);
	    	}
	    	return;
	    }
	    if(!isCom && kihu.nowtesuu>MAX_TESUU){
	    	showEndDialog(context,"終局","指し手の上限を超えたので終了します");
	    	return;
	    }
	    // Answer-display mode keeps searching with mode 4. Otherwise, mode 1 is used after isCom
	    // moves, and the player's turn reopens input and resumes the countdown in the timed mode.
	    if(fetch.ansflag){
	    	//思考開始
	    	fetch.status = 5;
	    	comtask = new ComSearchTask(context);
	    	comtask.execute(4L);
	    }
	    else{
	    	if(isCom){
	    		//思考開始
	    		fetch.status = 5;
	    		comtask = new ComSearchTask(context);
	    		comtask.execute(1L);
	    	}
	    	else{
	    		fetch.status = 1;
	    		if(fetch.tumerateflag){
	    			startTumeRateTimer();
	    		}
	    	}
	    }
	}
	/**
	 * Loads a KIF file into kihu for playback. On any read or parse failure, it shows a toast and
	 * closes the activity. On success it rewinds to the first move and switches the activity to
	 * playback mode.
	 */
	public void loadKIF(String filename){
		KIFFileIO kifio = new KIFFileIO(context);
		String kif = kifio.readFile(filename);
		boolean bret;
		if(kif == null){
			Toast.makeText(context,"ファイルの読み込みに失敗しました",Toast.LENGTH_SHORT).show();
			context.finish();
			return;
		}
		bret = kihu.LoadKIF(null, null, kif, false);
		if(!bret){
			Toast.makeText(context,"棋譜の読み込みに失敗しました",Toast.LENGTH_SHORT).show();
			context.finish();
			return;
		}
		// When player[0] is not 0, the record is reversed and rewound; a failed reversal ends
		// loading like a parse error.
		if(kihu.player[0]!=0){
			bret = kihu.ReverseKihu();
			kihu.First();
		}
		if(!bret){
			Toast.makeText(context,"棋譜の読み込みに失敗しました",Toast.LENGTH_SHORT).show();
			context.finish();
			return;
		}
		else{
			Toast.makeText(context,"棋譜の読み込みが完了しました",Toast.LENGTH_SHORT).show();
			kihu.First();
			graReset();
			setBannBuffer();
			invalidateSurface();
			fetch.tumeflag = false;
			fetch.tumerateflag=false;
			fetch.katikireflag=false;
			if(kihu.player[0]==0&&kihu.player[1]==0)
				fetch.taisenflag = true;
			else
				fetch.taisenflag = false;
			fetch.analyzeflag = false;
			fetch.ansflag = false;
			fetch.status = 1;
			isresume=true;
			context.setMenuState(1);
			context.grid.updateView();
			setBannBuffer();
			graReset();
			invalidateSurface();
			context.changeSaiseiMode();
		}
	}
	/**
	 * Rebuilds a saved game by replaying rs.kihu[1..nowtesuu] from the saved handicap and first
	 * side, then continues play. A null rs keeps the current position but still resets the flags.
	 */
	public void resumeGame(ResumeJSON rs){
		int t=0;
		if(rs!=null){
			bann.BannSyoki(rs.teai);
			kihu.setInitBoard();
			kihu.Reset();
			search.jiki.Reset();
			kihu.init_teban=rs.init_teban;
			kihu.teban=rs.init_teban;
			kihu.isrev=rs.isrev;
			kihu.player[0]=rs.player[0];
			kihu.player[1]=rs.player[1];
			kihu.teai=rs.teai;
			for(int i=1;i<=rs.nowtesuu;i++){
				t=rs.kihu[i];
				// Replay stops at the first stored move that IsEnable rejects, so a damaged save
				// resumes at its last legal position.
				if(!bann.IsEnable(kihu.teban,t,true)) break;
				kihu.WriteKihu(t,0);
			    bann.Susumeru(kihu.teban,t);
				kihu.teban*=-1;
				kihu.nowtesuu++;
				kihu.maxtesuu++;
			}
		}
	    graReset();
		setBannBuffer();
		fetch.tumeflag = false;
		fetch.tumerateflag = false;
		fetch.katikireflag = false;
		if(kihu.player[0]==0&&kihu.player[1]==0)
			fetch.taisenflag = true;
		else
			fetch.taisenflag = false;
		fetch.analyzeflag = false;
		fetch.ansflag = false;
		isresume = true;
		fetch.status = 1;
		context.setMenuState(1);
		context.gameStatus = CytaTia.GAME_PLAYING;
		context.grid.updateView();
		// If the side to move has a non-zero player entry, the computer starts searching in mode 0
		// and input stays closed.
		if(kihu.player[BannData.POS(kihu.teban)]!=0){
			//思考開始
			fetch.status = 5;
    		comtask = new ComSearchTask(context);
    		comtask.execute(0L);
		}
	}
    /**
     * Starts a ComSearchTask with the given mode and blocks touch input by setting status 5 until
     * the task changes it.
     */
    public void Hint(int modetype){
		fetch.status = 5;
		comtask = new ComSearchTask(context);
		comtask.execute((long)modetype);
    }
    /**
     * Converts a screen point to a square code using the same geometry as drawGraphics. Returns
     * column*10+row, or 0 when the point is outside every square, which onTouchEvent treats as no
     * target.
     */
    private int getMasume(int x,int y){
    	Rect rect = new Rect();
    	for (int i=1;i <= 9;i++){
    		for(int j=1;j <= 9;j++){
				int left = BANN_LEFT + (int)((BANN_LEFT_MARGIN +KOMA_WIDTH_USE*(9-j))*MUL_WIDTH);
				int top = BANN_TOP + (int)((BANN_TOP_MARGIN +KOMA_HEIGHT_USE*(i-1))*MUL_HEIGHT);
				rect.left = left;
				rect.top = top;
				rect.right = left + (int)(KOMA_WIDTH_USE * MUL_WIDTH);
				rect.bottom = top + (int)(KOMA_HEIGHT_USE * MUL_HEIGHT);

    			if(rect.contains(x,y)){
    				return j*10+i;
    			}
    		}
    	}
    	return 0;
    }
	/**
	 * Non-cancelable yes/no promotion question. Either answer commits the move through ProceedTume
	 * or Proceed according to fetch.tumeflag.
	 */
	private void showNariDialog(Activity activity, String title,String message)
	{
		// ダイアログの作成
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);

		// 成るボタン
	    builder.setPositiveButton("はい",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes sets the promotion bit before committing; no commits the move as encoded.
				fetch.te += 32768;
				if(fetch.tumeflag) {
					ProceedTume(true);
				}
				else{
					Proceed();
				}
			}
	    });	
	    builder.setNegativeButton("いいえ",new DialogInterface.OnClickListener(){
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		if(fetch.tumeflag) {
					ProceedTume(true);
				}
				else{
					Proceed();
				}
	    	}
	    });
	    if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.P){
	    	AlertDialog build=builder.create();
	    	CytaTia.FixAlertDialogButton(build);
	    	build.show();
	    }
	    else{
	    	builder.create();
	    	builder.show();
	    }
	}
	/**
	 * Ends the game: it stores the message on the activity, sets GAME_END and shows it in the
	 * result layout.
	 */
	private void showEndDialog(Activity activity, String title,String dlgString)
	{
		context.dlgString = dlgString;
		context.gameStatus = CytaTia.GAME_END;
		context.layout_result.showEndMessage(dlgString);
	}

	/**
	 * soundV2 3 silences all sounds, and 2 plays only while the ringer is in normal mode; any
	 * other value allows sound.
	 */
	public boolean isSoundEnabled() {
		int ringerMode = audioManager.getRingerMode();
		if (context.config.soundV2==3){
			return false;
		}
		else if (
		       context.config.soundV2==2
		    && ringerMode!=AudioManager.RINGER_MODE_NORMAL
		){
			return false;
		}
		return true;
	}
	/**
	 * Draws a red line for arrow_te with a two-stroke head. A hand-piece origin starts at the
	 * matching hand slot; a board origin starts at the square centre.
	 */
	public void drawArrow(Canvas c){
		Paint paint=new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);
		int pos_f = BannData.OXY(arrow_te);
		int pos_t = BannData.NXY(arrow_te);
		float x0,y0,x1,y1;
		// For a hand origin, the first slot whose revdata index matches and whose kind sign
		// matches arrow_teban is used; if none exists, nothing is drawn.
		if (pos_f < 11){
			int i=0;
			for(i=0;i<komakind.length;i++){
				if((komakind[i].x == pos_f) && (arrow_teban*komakind[i].y > 0))break;
			}
			if(i==komakind.length) return;
			x0 = (int)(komarect[i].left + KOMA_WIDTH_USE*MUL_WIDTH*0.5);
			y0 = (int)(komarect[i].top + KOMA_HEIGHT_USE*MUL_HEIGHT*0.5);
			x1 = (int)(BANN_LEFT + (BANN_LEFT_MARGIN+KOMA_WIDTH_USE*(9-bann.getbannx(pos_t)+0.5))*MUL_WIDTH);
			y1 = (int)(BANN_TOP + (BANN_TOP_MARGIN+KOMA_HEIGHT_USE*((bann.getbanny(pos_t)-1)+0.5))*MUL_HEIGHT);
		}
		else{
			x0 = (int)(BANN_LEFT + (BANN_LEFT_MARGIN+KOMA_WIDTH_USE*(9-bann.getbannx(pos_f)+0.5))*MUL_WIDTH);
			y0 = (int)(BANN_TOP + (BANN_TOP_MARGIN+KOMA_HEIGHT_USE*((bann.getbanny(pos_f)-1)+0.5))*MUL_HEIGHT);
			x1 = (int)(BANN_LEFT + (BANN_LEFT_MARGIN+KOMA_WIDTH_USE*(9-bann.getbannx(pos_t)+0.5))*MUL_WIDTH);
			y1 = (int)(BANN_TOP + (BANN_TOP_MARGIN+KOMA_HEIGHT_USE*((bann.getbanny(pos_t)-1)+0.5))*MUL_HEIGHT);
		}
		double rad = Math.atan2(y1 - y0, x1 - x0);
		c.drawLine(x0, y0, x1, y1, paint);

		/* 矢印の線の表示 -> 大きさ20で30°の角度をつける。
		 * */
		Point v = new Point((int)x1,(int)y1);
		// Each head stroke is 20 pixels long, angled 30 degrees either side of the reversed line
		// direction.
		c.drawLine(v.x, v.y,
				v.x-(int)(20 * Math.cos(rad-Math.PI*(30/180.0))),
				v.y-(int)(20 * Math.sin(rad-Math.PI*(30/180.0))),
				paint
		);
		c.drawLine(v.x, v.y,
				v.x-(int)(20 * Math.cos(rad+Math.PI*(30/180.0))),
				v.y-(int)(20 * Math.sin(rad+Math.PI*(30/180.0))),
				paint
		);
	}

	public void setArrowTe(int teban,int te){
		this.arrow_teban = teban;
		this.arrow_te = te;
	}


	/**
	 * Takes back one move and sets instflag so that the player enters the computer side's move
	 * next. It only acts in status 1 with at least one move played.
	 */
	public void ComIndicate() {
		if(fetch.status == 1 && !fetch.instflag && kihu.nowtesuu > 0){
			kihu.Matta(1);
			fetch.instflag = true;
			fetch.x = -1 ;
			fetch.index = -1;
			setBannBuffer();
			invalidateSurface();
			Toast.makeText(context,"コンピュータ側の指し手を決めてください。",Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Returns the screen rectangle of a square's grid cell, used for highlights. It is looked up
	 * by slot when count is not -1, otherwise by column xx and row yy. Hand slots just reuse their
	 * piece rectangle.
	 */
	private Rect getBannEdgeRect(int count,int xx,int yy){
		int[] cx = {
					3,84,86+1,168+1,171+1,253+1,256+1,338+1,341+1,423+1,426+1,508+1,511+1,593+1,596+1,677+1,681+1,762+1
		};
		int[] cy = {
					3,94+1,97+1,189+1,192+1,284+1,287+1,379+1,382+1,475+1,477+1,570+1,573+1,665+1,668+1,760+1,763+1,856+1
		};
		Rect rect=new Rect();
    	int left = 0;
    	int top = 0;
    	int komapos;
    	if(count != -1){
    		komapos = komakind[count].x;
    	}
    	else{
    		komapos = xx*10+yy;
    	}
		if(komapos>=11){
        	int x = bann.getbannx(komapos);
        	int y = bann.getbanny(komapos);
        	// cx and cy hold cell edge pairs in board-image pixels, indexed by (9-x)*2. Flooring
        	// the left and top edges and ceiling the right and bottom edges makes the scaled
        	// rectangle cover the whole cell.
        	left = (int)Math.floor((BANN_LEFT_MARGIN+cx[(9-x)*2])*MUL_WIDTH) + BANN_LEFT;
        	rect.left = left;
        	left = (int)Math.ceil((BANN_LEFT_MARGIN+cx[(9-x)*2+1])*MUL_WIDTH) + BANN_LEFT;
        	rect.right = left;
			top = (int)Math.floor((BANN_TOP_MARGIN+cy[(y-1)*2])*MUL_HEIGHT) + BANN_TOP;
        	rect.top = top;
        	top = (int)Math.ceil((BANN_TOP_MARGIN+cy[(y-1)*2+1])*MUL_HEIGHT) + BANN_TOP;
        	rect.bottom = top;
		}
		else{
        	// The left and top edges move in by one scaled pixel, so the highlight sits just
        	// inside the hand piece.
        	left = komarect[count].left+(int)Math.floor(MUL_WIDTH);
        	rect.left = left;
        	left = komarect[count].right;
        	rect.right = left;
			top = komarect[count].top+(int)Math.floor(MUL_HEIGHT);
        	rect.top = top;
        	top = komarect[count].bottom;
        	rect.bottom = top;
		}
		return rect;
	}
	/**
	 * In the timed mode with takebacks left, the menu label gets the remaining count in
	 * parentheses.
	 */
	public String getMattaMenuString() {
		String mattaMenuString;
		if(fetch.tumerateflag&&fetch.mattaremaining>0){
			mattaMenuString = String.format("%s(%d)",context.getString(R.string.str_matta),fetch.mattaremaining);
		}
		else{
			mattaMenuString = context.getString(R.string.str_matta);
		}
		return mattaMenuString;
	}
}
