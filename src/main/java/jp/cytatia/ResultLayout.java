/*
 * Builds one black, vertically stacked overlay panel in the constructor and reuses it as several
 * dialogs: the end-of-game result, the promotion yes/no prompt, the coin and reward-video prompt,
 * the rematch opponent picker, and the kifu save, overwrite and delete confirmations. Each display
 * method first calls invisibleControl to hide and reset every widget, then sets dialogMode and
 * shows and relabels only the widgets it needs. onClick dispatches on the pressed view, and the
 * two shared buttons TOP01 and TOP02 branch again on dialogMode in clickButtonTOP01 and
 * clickButtonTOP02. Game state is read and written through the host CytaTia activity, mainly
 * ken1view.fetch flags, ken1view.kihu, config and coin. After clear() the views and context are
 * nulled, so no other method may be called on the instance.
 */
package jp.cytatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;

import jp.cytatia.ad.AdEndGame;
import jp.cytatia.common.TumeOldProblemJSON;
import jp.cytatia.search.BannData;
import jp.cytatia.search.KihuList;

/**
 * Listens both for clicks on its own buttons and for selections in the two player spinners.
 */
public class ResultLayout extends LinearLayout implements View.OnClickListener,AdapterView.OnItemSelectedListener
{
	/**
	 * Error kinds passed through errorLoardingRewardVideo to reward.errorLoadingVideo.
	 */
	public final static int ERROR_TYPE_NOINTERNET = 1;
	public final static int ERROR_TYPE_NOAD = 2;
	public final static int INPUT_OK = 0;
	public final static int INPUT_CANCEL = 1;
	/**
	 * The TOP and BOTTOM constants index button_menu, and their values are not in on-screen order
	 * (TOP01 is 3, TOP02 is 6, TOP03 is 2), so refer to the buttons by these names rather than by
	 * looping over numbers.
	 */
	public final static int INPUT_TOP02 = 6;
	public final static int INPUT_TOP03 = 2;
	public final static int INPUT_TOP01 = 3;
	public final static int INPUT_BOTTOM01 = 4;
	public final static int INPUT_BOTTOM02 = 5;
	public final static int INPUT_BOTTOM03 = 7;
	/**
	 * Sizes both button_menu and button_nari and bounds the loop in clear().
	 */
	public final static int LAST_MENU_ID = 8;
	/**
	 * Values stored in dialogMode; any mode not tested explicitly in clickButtonTOP01 or
	 * clickButtonTOP02, such as MODE_END_GAME, falls through to their final else branches.
	 */
	public final static int MODE_PROBLEM_SELECT = 1;
	public final static int MODE_END_GAME = 2;
	public final static int MODE_SAVE_KIFU = 6;
	public final static int MODE_SAVE_KIFU_CONFIRM_OVERWRITE = 7;
	public final static int MODE_SAVE_KIFU_CONFIRM_DELETE = 8;
	public final static int MODE_RESTART_GAME = 9;
	public final static int MODE_LACKOFCOIN = 10;
	public final static int MODE_COMPLETE_REWARD = 11;
	/**
	 * Chooses the prompt text in displayLackofCoinDialog; any value other than
	 * REWARD_FROM_LACKOFCOIN gets the plain offer message.
	 */
	public final static int REWARD_FROM_LACKOFCOIN = 1;
	public final static int REWARD_FROM_BUTTONCLICK = 2;

	/**
	 * Sizes go to TextView.setTextSize(float), which treats them as scaled pixels (sp).
	 */
	private final static float normalTextSize = 15.0f;
	private final static float normalResultTextSize = 30.0f;
	private final static float smallResultTextSize = 20.0f;

	/**
	 * Return codes of saveKIFtoSDCard; clickButtonTOP01 reacts only to
	 * RET_SAVE_KIFU_CONFIRM_OVERWRITE, by showing the overwrite dialog.
	 */
	private final int RET_SAVE_KIFU_OK = 0;
	private final int RET_SAVE_KIFU_NG = 1;
	private final int RET_SAVE_KIFU_CONFIRM_OVERWRITE = 2;

	/**
	 * Parent of every child view; each display method resets its horizontal padding, to 0 or to 5%
	 * of widthPixel.
	 */
	private LinearLayout background = null;
	private CytaTia context = null;
	private TextView resultText = null;
	private RTextView resultText2 = null;
	private Spinner spinner1 = null;
	private Spinner spinner2 = null;
	private TextView listText1 = null;
	private TextView  listText2 = null;
	private TextView guideText = null;
	public RewordInfoLayout reward = null;
	private ImageButton button_min = null;
	private ImageButton button_close = null;
	private ImageButton button_guide = null;
	/**
	 * Indexed by the INPUT_TOP and INPUT_BOTTOM constants.
	 */
	private Button[] button_menu = null;
	/**
	 * Promotion answer buttons; only slots 0 and 1 are created.
	 */
	private RButton[] button_nari = null;
	private EditText editText = null;
	/**
	 * Starts at 0, which matches no MODE constant, so TOP01 and TOP02 take their fallback branches
	 * until a display method sets a mode.
	 */
	private int dialogMode = 0;
	/**
	 * Set by showNariMessage; when true the labels of button_nari[0] and [1] are swapped and
	 * onClick swaps which one counts as yes.
	 */
	private boolean isRev = false;
	/**
	 * Panel width in pixels from the constructor; used for padding fractions and explicit button
	 * widths.
	 */
	private int widthPixel = 0;
	/**
	 * Cleared in the constructor when CytaTia.getDisplayInch reports a display under 6.9 inches.
	 */
	private boolean bRectAd = true;
	/**
	 * True between minimizeLayout and restoreLayout or resetInstance; read through isMinimize.
	 */
	private boolean bMinimize = false;
	/**
	 * Set by setEasyAdOn and cleared at the end of every showEndMessage.
	 */
	private boolean bEasyAd = false;
	/**
	 * Starts true; displayLackofCoinDialog clears it and the close button sets it back to true.
	 */
	public boolean ignoreRewardDelegate = true;
	/**
	 * Both banner flags are reset by every invisibleControl call; showEndMessage sets the show
	 * flag afterwards for tume games and won katikire games.
	 */
	public boolean bOldProblemsBannerShow = false;
	public boolean bOldProblemsBannerPressed = false;
	/**
	 * Created in every constructor run, but callers still null-check it before show and hide.
	 */
	public AdEndGame adEnd = null;

	/**
	 * The 44 is only an initial value: the constructor overwrites it with the left margin of a
	 * freshly built LayoutParams, which the platform initialises to 0.
	 */
	private int defaultMargin = 44;

	/**
	 * TextView that can draw its text turned 180 degrees about its centre; resultText2 uses it
	 * when showNariMessage gets rev set.
	 */
	public class RTextView extends TextView
	{
		private boolean isRev;
		public float sWidth;
		public float sHeight;
		public float degrees;

		public RTextView(Context context){
			super(context);
		}
		public void setRev( boolean rev ){
			this.isRev = rev;
		}
		/**
		 * save and restore bracket the rotation so it does not carry over to later drawing on the
		 * same canvas.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			if( isRev ){
				canvas.rotate(180.0f, getWidth()/2, getHeight()/2);
			}
			super.onDraw(canvas);
			canvas.restore();
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w,h,oldw,oldh);
			this.sWidth = w;
			this.sHeight = h;
		}
	}

	/**
	 * Button counterpart of RTextView, used for the two promotion buttons so their labels can be
	 * drawn upside down.
	 */
	public class RButton extends Button
	{
		private boolean isRev;
		public float sWidth;
		public float sHeight;
		public float degrees;

		public RButton(Context context){
			super(context);
		}
		public void setRev( boolean rev ){
			this.isRev = rev;
		}
		/**
		 * Same save, rotate and restore sequence as RTextView.onDraw.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			if( isRev ){
				canvas.rotate(180.0f, getWidth()/2, getHeight()/2);
			}
			super.onDraw(canvas);
			canvas.restore();
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w,h,oldw,oldh);
			this.sWidth = w;
			this.sHeight = h;
		}
	}

	/**
	 * context must be a CytaTia activity, since it is cast to one; width is the panel width in
	 * pixels. The addView calls on background fix the vertical order: close row, resultText,
	 * reward, input row, two spinner rows, two button rows, resultText2, then the guide area.
	 */
	public ResultLayout(Context context, AttributeSet attrs, int width)
	{
		super(context, attrs);

		this.context = ((CytaTia)context);
		this.widthPixel = width;
		this.button_menu = new Button[LAST_MENU_ID];
		this.button_nari = new RButton[LAST_MENU_ID];
		this.bMinimize = false;

		Display display = ((CytaTia)context).getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics( metrics );
		// Only large displays keep bRectAd true.
		if( CytaTia.getDisplayInch(metrics) < 6.9 ) {
			bRectAd = false;
		}


		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(p1);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		// background gets the explicit width while the outer layout spans its parent and centres
		// it.
		background = new LinearLayout(context);
		background.setLayoutParams(new LinearLayout.LayoutParams(
				width, LinearLayout.LayoutParams.WRAP_CONTENT));
		background.setGravity(Gravity.CENTER);
		background.setBackgroundColor(0xFF000000);
		background.setOrientation(LinearLayout.VERTICAL);

		//最小化、閉じるボタン
		//-----------------------------------------------------------------
		LinearLayout cButton = new LinearLayout(context);
		cButton.setLayoutParams(new LinearLayout.LayoutParams(
				width, LinearLayout.LayoutParams.WRAP_CONTENT));
		cButton.setBackgroundColor(0xFF000000);
		cButton.setOrientation(LinearLayout.HORIZONTAL);

		// Weight 1 makes this empty layout take the free width, pushing the minimise and close
		// buttons to the right edge.
		LinearLayout cButtonDmy = new LinearLayout(context);
		cButtonDmy.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		cButtonDmy.setBackgroundColor(0xFF000000);
		cButton.addView(cButtonDmy);

		Resources res = context.getResources();
		BitmapFactory.Options imageOpts = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four, at the cost of alpha, for the decoded
		// button bitmaps.
		imageOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap b = BitmapFactory.decodeResource(res, R.drawable.minimize, imageOpts);
		button_min = new ImageButton(context);
		button_min.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button_min.setImageBitmap(b);
		button_min.setLayoutParams(new LinearLayout.LayoutParams(
				(int)convertDpToPixel(context, 20), (int)convertDpToPixel(context, 20)));
		button_min.setPadding(1,1,1,1);
		// A null background leaves only the bitmap visible, with no default button frame.
		button_min.setBackgroundDrawable(null);
		button_min.setOnClickListener(this);
		cButton.addView(button_min);

		b = BitmapFactory.decodeResource(res, R.drawable.quiticon, imageOpts);
		button_close = new ImageButton(context);
		button_close.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button_close.setImageBitmap(b);
		button_close.setLayoutParams(new LinearLayout.LayoutParams(
				(int)convertDpToPixel(context, 30), (int)convertDpToPixel(context, 30)));
		button_close.setPadding(1,1,1,1);
		button_close.setBackgroundDrawable(null);
		button_close.setOnClickListener(this);
		cButton.addView(button_close);

		background.addView(cButton);
		//-----------------------------------------------------------------

		resultText = new TextView(context);
		resultText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		resultText.setGravity(Gravity.CENTER);

		resultText.setBackgroundColor(0xFF000000);
		resultText.setTextColor(0xFFFFFFFF);
		resultText.setTextSize(normalResultTextSize);
		resultText.setText("問題番号を選択してください");
		background.addView(resultText);

		//入力欄用のレイアウト
		LinearLayout inputBkGround = new LinearLayout(context);
		inputBkGround.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		inputBkGround.setBackgroundColor(0xFF000000);
		inputBkGround.setOrientation(LinearLayout.HORIZONTAL);

		//入力欄の前のダミースペース
		LinearLayout b1_dmy_top = new LinearLayout(context);
		b1_dmy_top.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		b1_dmy_top.setBackgroundColor(0xFF000000);
		inputBkGround.addView(b1_dmy_top);

		//動画広告の情報表示用
		reward = new RewordInfoLayout(context, null);
		reward.setBackgroundColor(0xFF000000);
		reward.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		background.addView(reward);

		//入力フォーム
		editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Caps the typed kifu file name at 32 characters.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		inputBkGround.addView(editText);

		//入力欄の後のダミースペース
		LinearLayout b1_dmy_bottom = new LinearLayout(context);
		b1_dmy_bottom.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		b1_dmy_bottom.setBackgroundColor(0xFF000000);
		inputBkGround.addView(b1_dmy_bottom);

		background.addView(inputBkGround);

		//先手・後手選択用1段目
		LinearLayout s1BkGround = new LinearLayout(context);
		s1BkGround.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		s1BkGround.setBackgroundColor(0xFF000000);
		s1BkGround.setOrientation(LinearLayout.HORIZONTAL);

		listText1 = new TextView(context);
		listText1.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listText1.setGravity(Gravity.LEFT);
		listText1.setBackgroundColor(0xFF000000);
		listText1.setTextColor(0xFFFFFFFF);
		listText1.setTextSize(smallResultTextSize);
		listText1.setText("先手：");
		s1BkGround.addView(listText1);

		spinner1 = new Spinner(context);
		// Width 0 with weight 1 lets the spinner fill the rest of the row beside its label.
		spinner1.setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		// Both spinners get the same eight names in the same order; setSpinnerSelection and
		// onItemSelected match entries by string, not by position.
		ArrayAdapter<String> spinnerAdapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		spinnerAdapter1.add(KihuList.NAME_PLAYER_MAN);
		spinnerAdapter1.add(KihuList.NAME_COMPUTER_EASY);
		spinnerAdapter1.add(KihuList.NAME_COMPUTER_LV0);
		spinnerAdapter1.add(KihuList.NAME_COMPUTER_LV1);
		spinnerAdapter1.add(KihuList.NAME_COMPUTER_LV2);
		spinnerAdapter1.add(KihuList.NAME_COMPUTER_LV3);
		spinnerAdapter1.add(KihuList.NAME_COMPUTER_LV4);
		spinnerAdapter1.add(KihuList.NAME_COMPUTER_LV5);

		spinnerAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(spinnerAdapter1);
		spinner1.setOnItemSelectedListener( this );

		s1BkGround.addView(spinner1);

		background.addView(s1BkGround);

		//先手・後手選択用2段目
		LinearLayout s2BkGround = new LinearLayout(context);
		s2BkGround.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		s2BkGround.setBackgroundColor(0xFF000000);
		s2BkGround.setOrientation(LinearLayout.HORIZONTAL);

		listText2 = new TextView(context);
		listText2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listText2.setGravity(Gravity.LEFT);
		listText2.setBackgroundColor(0xFF000000);
		listText2.setTextColor(0xFFFFFFFF);
		listText2.setTextSize(smallResultTextSize);
		listText2.setText("後手：");
		s2BkGround.addView(listText2);

		spinner2 = new Spinner(context);
		spinner2.setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		spinnerAdapter2.add(KihuList.NAME_PLAYER_MAN);
		spinnerAdapter2.add(KihuList.NAME_COMPUTER_EASY);
		spinnerAdapter2.add(KihuList.NAME_COMPUTER_LV0);
		spinnerAdapter2.add(KihuList.NAME_COMPUTER_LV1);
		spinnerAdapter2.add(KihuList.NAME_COMPUTER_LV2);
		spinnerAdapter2.add(KihuList.NAME_COMPUTER_LV3);
		spinnerAdapter2.add(KihuList.NAME_COMPUTER_LV4);
		spinnerAdapter2.add(KihuList.NAME_COMPUTER_LV5);

		spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(spinnerAdapter2);
		spinner2.setOnItemSelectedListener( this );

		s2BkGround.addView(spinner2);

		background.addView(s2BkGround);

		//ボタン1段目
		LinearLayout buttonLayout1 = new LinearLayout(context);
		buttonLayout1.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout1.setBackgroundColor(0xFF000000);
		buttonLayout1.setOrientation(LinearLayout.HORIZONTAL);

		// The placeholder labels of button_nari are overwritten by showNariMessage.
		button_nari[0] = new RButton(context);
		button_nari[0].setTextSize(normalTextSize);
		button_nari[0].setText("決定");
		button_nari[0].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_nari[0].setOnClickListener(this);
		buttonLayout1.addView(button_nari[0]);

		button_nari[1] = new RButton(context);
		button_nari[1].setTextSize(normalTextSize);
		button_nari[1].setText("中止");
		button_nari[1].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_nari[1].setOnClickListener(this);
		buttonLayout1.addView(button_nari[1]);

		// Menu buttons are 0 wide with weight 1, so visible and INVISIBLE buttons in a row share
		// its width equally, while GONE ones drop out of the split.
		button_menu[INPUT_TOP01] = new Button(context);
		button_menu[INPUT_TOP01].setText("");
		button_menu[INPUT_TOP01].setSingleLine();
		button_menu[INPUT_TOP01].setTextSize(normalTextSize);
		button_menu[INPUT_TOP01].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_TOP01].setOnClickListener(this);
		buttonLayout1.addView(button_menu[INPUT_TOP01]);
		// Reads the margin of the just-created params, which is 0 (see defaultMargin).
		defaultMargin = ((ViewGroup.MarginLayoutParams)button_menu[INPUT_TOP01].getLayoutParams()).leftMargin;

		button_menu[INPUT_TOP02] = new Button(context);
		button_menu[INPUT_TOP02].setText("");
		button_menu[INPUT_TOP02].setSingleLine();
		button_menu[INPUT_TOP02].setTextSize(normalTextSize);
		button_menu[INPUT_TOP02].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_TOP02].setOnClickListener(this);
		buttonLayout1.addView(button_menu[INPUT_TOP02]);

		button_menu[INPUT_TOP03] = new Button(context);
		button_menu[INPUT_TOP03].setTextSize(normalTextSize);
		button_menu[INPUT_TOP03].setText("");
		button_menu[INPUT_TOP03].setSingleLine();
		button_menu[INPUT_TOP03].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_TOP03].setOnClickListener(this);
		buttonLayout1.addView(button_menu[INPUT_TOP03]);

		background.addView(buttonLayout1);

		LinearLayout buttonLayout2 = new LinearLayout(context);
		buttonLayout2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout2.setBackgroundColor(0xFF000000);
		buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);

		button_menu[INPUT_BOTTOM01] = new Button(context);
		button_menu[INPUT_BOTTOM01].setText("");
		button_menu[INPUT_BOTTOM01].setSingleLine();
		button_menu[INPUT_BOTTOM01].setTextSize(normalTextSize);
		button_menu[INPUT_BOTTOM01].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_BOTTOM01].setOnClickListener(this);
		buttonLayout2.addView(button_menu[INPUT_BOTTOM01]);

		// Icon side is scaledDensity * 1.5 * 15, for example 2.0 * 22.5 = 45 px; setBounds is
		// required because setCompoundDrawables uses the drawable's bounds as given.
		Drawable dr = getContext().getResources().getDrawable(R.drawable.twitter);
		float density = getContext().getResources().getDisplayMetrics().scaledDensity;
		int icon_size = (int)(density * 1.5f * 15.0f);
		dr.setBounds(0 , 0 , icon_size , icon_size);
		button_menu[INPUT_BOTTOM02] = new Button(context);
		// Places the icon to the left of the button text.
		button_menu[INPUT_BOTTOM02].setCompoundDrawables(dr ,null,null,null);
		button_menu[INPUT_BOTTOM02].setText("");
		button_menu[INPUT_BOTTOM02].setSingleLine();
		button_menu[INPUT_BOTTOM02].setTextSize(normalTextSize);

		button_menu[INPUT_BOTTOM02].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_BOTTOM02].setOnClickListener(this);
		buttonLayout2.addView(button_menu[INPUT_BOTTOM02]);

		button_menu[INPUT_BOTTOM03] = new Button(context);
		button_menu[INPUT_BOTTOM03].setText("");
		button_menu[INPUT_BOTTOM03].setSingleLine();
		button_menu[INPUT_BOTTOM03].setTextSize(normalTextSize);
		button_menu[INPUT_BOTTOM03].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_BOTTOM03].setOnClickListener(this);
		buttonLayout2.addView(button_menu[INPUT_BOTTOM03]);

		background.addView(buttonLayout2);
		//-----------------------------------------------------------------
		//resultTextの下に表示
		//-----------------------------------------------------------------
		resultText2 = new RTextView(context);
		resultText2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		resultText2.setGravity(Gravity.CENTER);
		resultText2.setBackgroundColor(0xFF000000);
		resultText2.setTextColor(0xFFFFFFFF);
		resultText2.setTextSize(normalResultTextSize);
		resultText2.setText("");
		background.addView(resultText2);

		// The ad source depends on CytaTia.bKindle: one fixed entry when set, otherwise the list
		// from config.adTypeEndGameJSON; make() runs after the info is added in both branches.
		if( CytaTia.bKindle ){
			adEnd = new AdEndGame((Activity)context);
			adEnd.addAdInfo("ken1shogiand_amazon_kindle_rectangle", false);
			adEnd.make();
		}
		else{
			adEnd = new AdEndGame((Activity)context);
			adEnd.setAdInfo(this.context.config.adTypeEndGameJSON);
			adEnd.make();
		}

		LinearLayout guide = new LinearLayout(context);
		guide.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		guide.setBackgroundColor(0xFF000000);
		guide.setOrientation(LinearLayout.VERTICAL);

		//--------------------------------------------------------------------------------------
		// ガイドメッセージ
		//--------------------------------------------------------------------------------------
		guideText = new TextView(context);
		guideText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		guideText.setGravity(Gravity.LEFT);
		guideText.setBackgroundColor(0xFF000000);
		guideText.setTextColor(0xFFFFFFFF);
		guideText.setTextSize(14);
		// 5dp left and 20dp top padding, converted with convertDpToPixel.
		guideText.setPadding((int)convertDpToPixel(context, 5), (int)convertDpToPixel(context, 20),0,0);
		guideText.setText("初心者向けに開発した将棋アプリです！");
		guide.addView(guideText);
		//--------------------------------------------------------------------------------------
		// ガイドボタン
		//--------------------------------------------------------------------------------------
		res = context.getResources();
		imageOpts = new BitmapFactory.Options();
		imageOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		b = BitmapFactory.decodeResource(res, R.drawable.guide_banner, imageOpts);
		button_guide = new ImageButton(context);
		button_guide.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button_guide.setImageBitmap(b);
		button_guide.setLayoutParams(new LinearLayout.LayoutParams(
				(int)convertDpToPixel(context, 350), LinearLayout.LayoutParams.WRAP_CONTENT));
		button_guide.setPadding(10,10,10,10);
		button_guide.setBackgroundDrawable(null);
		button_guide.setOnClickListener(this);
		guide.addView(button_guide);
		background.addView(guide);

		this.addView(background);
	}

	/**
	 * Releases the end-game ad, detaches all children and drops references to the views and
	 * context; any later call that touches them throws NullPointerException.
	 */
	public void clear() {
		adEnd.release();
		this.removeAllViews();
		for(int i = 0; i < LAST_MENU_ID ; i++ ){
			button_menu[i] = null;
			button_nari[i] = null;
		}
		context = null;
		resultText = null;
		resultText2 = null;
		spinner1 = null;
		spinner2 = null;
		listText1 = null;
		listText2 = null;
		guideText = null;
		button_menu = null;
		button_nari = null;
		button_min = null;
		button_close = null;
		button_guide = null;
	}

    public boolean isMinimize(){
        return bMinimize;
    }

    public void setEasyAdOn(){
        bEasyAd = true;
    }

	/**
	 * Keeps at most one computer side: choosing a non-human entry in one spinner forces the other
	 * to NAME_PLAYER_MAN. For example picking a level for the first player sets the second to the
	 * human entry; that second change reports a human item, so it triggers no further change and
	 * cannot loop.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if( spinner1 == parent && !((String)spinner1.getSelectedItem()).equals(KihuList.NAME_PLAYER_MAN) ){
			setSpinnerSelection( spinner2, KihuList.NAME_PLAYER_MAN );
		}
		if( spinner2 == parent && !((String)spinner2.getSelectedItem()).equals(KihuList.NAME_PLAYER_MAN) ){
			setSpinnerSelection( spinner1, KihuList.NAME_PLAYER_MAN );
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Linear search by equals over the adapter; if no entry matches, n stays 0 and the first item,
	 * NAME_PLAYER_MAN, is selected.
	 */
	public void setSpinnerSelection(Spinner sp, String str)	{
		SpinnerAdapter adapter = sp.getAdapter();
		int i;
		int n = 0;
		for (i = 0; i < adapter.getCount(); i++){
			if (adapter.getItem(i).equals(str)) {
				n = i;
				break;
			}
		}
		sp.setSelection(n);
	}
	/**
	 * Compares the clicked view by identity against each stored button; TOP01 and TOP02 are
	 * delegated because their meaning depends on dialogMode.
	 */
	@Override
	public void onClick(View v)
	{
		if (button_menu[INPUT_TOP03] == v)
		{
			//終了を押したときの終了処理
			invisibleControl( true );

			// Ending hides the panel, clears resume, deletes the resume file only for normal games
			// (not tume or katikire), resets status and gameStatus, then returns the menu to state
			// 0 before fullScreenAdProc.
			setVisibility(GONE);
			context.ken1view.isresume = false;
			if (!context.ken1view.fetch.tumeflag && !context.ken1view.fetch.katikireflag)
			{
				try
				{
					// Any exception from deleting the resume file is swallowed so the end sequence
					// always completes.
					context.deleteFile(CytaTia.RESUME_PATH);
				} catch (Exception e)
				{
				}
			}
			context.ken1view.fetch.status = 0;
			context.gameStatus = CytaTia.GAME_INIT;

			context.setMenuState(0);

			context.fullScreenAdProc();
		}
		else if (button_menu[INPUT_TOP02] == v) {
			clickButtonTOP02(v);
		} else if (button_menu[INPUT_TOP01] == v) {
			clickButtonTOP01(v);
		} else if (button_menu[INPUT_BOTTOM01] == v) {
			//棋譜再生の処理
			if( isShowAnswerMode() ){
				// Answer mode is used only for tume games with config.answerMode on; everything
				// else gets plain replay.
				AnswerModeProc();
			}
			else
			{
				PlayModeProc();
			}
		}
		else if (button_menu[INPUT_BOTTOM02] == v)
		{
			//ツイートの処理
			context.onTweetProc();
		}
		else if (button_menu[INPUT_BOTTOM03] == v)
		{
			//掲示板の処理
			if( context.ken1view.fetch.katikireflag ){
				// With katikireflag set this opens the board; otherwise an interstitial is shown
				// only when CytaTia.bKindle is set, and in any other case the click does nothing.
				context.onKatiBBSProc();
			} else if( CytaTia.bKindle ) {
				Chartboost.showInterstitial("Default");
			}
		}
		else if (button_nari[0] == v) {
			//成り選択の処理(反転表示時はボタンの意味が入れ替わる)
			if (!isRev)
			{
				// In normal orientation button_nari[0] is the one labelled yes, so only it adds
				// 0x8000 to fetch.te; both buttons hide the panel and call Proceed either way.
				context.ken1view.fetch.te += 0x8000;
			}
			setVisibility(GONE);
			context.ken1view.Proceed();
		}
		else if (button_nari[1] == v) {
			//成り選択の処理(反転表示時はボタンの意味が入れ替わる)
			if (isRev)
			{
				// Reversed orientation labels button_nari[1] as yes, so here it is this button
				// that adds 0x8000.
				context.ken1view.fetch.te += 0x8000;
			}
			setVisibility(GONE);
			context.ken1view.Proceed();
		}
		else if (button_min == v) {
			minimizeLayout();
		}
		else if( button_close == v ){

			// Restoring true here undoes the false set by displayLackofCoinDialog, then the
			// problem selection dialog matching the coin type is reopened; other coin types only
			// hide the panel.
			ignoreRewardDelegate = true;
			//閉じるを押したときの終了処理
			invisibleControl( true );
			setVisibility(GONE);
			if( context.coin.getType() == CoinManager.TYPE_KATIKIRE ) {
				KatikireDialog2 dialog2 = new KatikireDialog2(context);
				dialog2.setInverseBackgroundForced(false);
				dialog2.show();
			}
			else if( context.coin.getType() == CoinManager.TYPE_TUME ) {
				TumeDialog2 dialog2 = new TumeDialog2(context);
				dialog2.setInverseBackgroundForced(false);
				dialog2.show();
			}
		}
	}

	/**
	 * Behaviour by dialogMode: after a reward it reopens problem selection, in delete-confirm it
	 * opens the kifu list in delete-only mode, in the save modes it validates and saves, in
	 * restart it starts the game from the spinners, and otherwise it opens the new-game dialog for
	 * the current game kind.
	 */
	private void clickButtonTOP01(View view) {
		if (this.dialogMode == MODE_COMPLETE_REWARD)
		{
			//コイン獲得後のOK
			invisibleControl( true );
			setVisibility( GONE );

			// 問題選択ダイアログを表示
			if( context.coin.getType() == CoinManager.TYPE_KATIKIRE ) {
				KatikireDialog2 dialog2 = new KatikireDialog2(context);
				dialog2.setInverseBackgroundForced( false );
				dialog2.show();
			}
			else if( context.coin.getType() == CoinManager.TYPE_TUME ) {
				TumeDialog2 dialog2 = new TumeDialog2(context);
				dialog2.setInverseBackgroundForced( false );
				dialog2.show();
			}
		}
		else if (this.dialogMode == MODE_SAVE_KIFU_CONFIRM_DELETE)
		{
			// The panel is left as it is here; only the delete-only kifu list activity is started,
			// with no transition animation.
			Intent in = new Intent(context, KihuLoadActivity.class);
			int selectedMenu = KihuLoadActivity.DELETEONLY;
			in.putExtra("KEY", selectedMenu);
			context.startActivityForResult(in, CytaTia.ACTIVITY_KIHUDELETE);
			context.overridePendingTransition(0, 0);
		}
		else if (this.dialogMode == MODE_SAVE_KIFU || this.dialogMode == MODE_SAVE_KIFU_CONFIRM_OVERWRITE)
		{
			String fileName = editText.getText().toString();
			// getText().toString() gives an empty string rather than null for a blank field, so
			// the length test is what rejects it.
			if( fileName == null || fileName.length() == 0 )
			{
				Toast.makeText(context, "ファイル名を入力してください。", Toast.LENGTH_SHORT).show();
				return;
			}
			// Rejects names containing any of \ / : * ? " < > |, for example game:1; the first
			// rejection shows a toast and returns without saving.
			if(fileName.matches("^.*[\\\\|/|:|\\*|?|\"|<|>|\\|].*$"))
			{
				Toast.makeText(context, "使用できない記号があります", Toast.LENGTH_SHORT).show();
				return;
			}
			InputMethodManager inputMethodManager =
					(InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// In MODE_SAVE_KIFU an existing name returns CONFIRM_OVERWRITE and the overwrite
			// dialog appears; pressing yes there re-enters this branch in
			// MODE_SAVE_KIFU_CONFIRM_OVERWRITE, where saveKIFtoSDCard skips the existence check
			// and writes.
			int ret = saveKIFtoSDCard();
			if( ret == RET_SAVE_KIFU_CONFIRM_OVERWRITE )
			{
				displayKIFSaveConfirmDialog();
			}
		}
		else if (this.dialogMode == MODE_RESTART_GAME)
		{
			//対局(replay)
			invisibleControl( true );
			setVisibility( GONE );

			// Passes the selected names, which restartGame receives in first-player then
			// second-player order.
			context.restartGame( (String)spinner1.getSelectedItem(), (String)spinner2.getSelectedItem() );
		}
		else {
			// Priority when several flags are set: katikire, then tume, then taisen, else the
			// general game dialog.
			if (context.ken1view.fetch.katikireflag) {
				KatikireDialog2 dialog2 = new KatikireDialog2(context);
				dialog2.setInverseBackgroundForced( false );
				dialog2.show();
			} else if (context.ken1view.fetch.tumeflag) {
				TumeDialog2 dialog2 = new TumeDialog2(context);
				dialog2.setInverseBackgroundForced( false );
				dialog2.show();
			} else if (context.ken1view.fetch.taisenflag) {
				TaisenDialog dialog = new TaisenDialog(context);
				dialog.setInverseBackgroundForced(false);
				dialog.show();
			} else {
				//新規対局(replay)
				GameDialog dialog = new GameDialog(context);
				dialog.setInverseBackgroundForced( false );
				dialog.show();
			}
		}
	}
	/**
	 * Behaviour by dialogMode: cancel in the save and confirm modes and in restart, play the
	 * reward video when coins are lacking, and otherwise either answer mode (tumerate) or taking
	 * back moves.
	 */
	private void clickButtonTOP02(View view)
	{
		if( this.dialogMode == MODE_SAVE_KIFU
			|| this.dialogMode == MODE_SAVE_KIFU_CONFIRM_DELETE
			|| this.dialogMode == MODE_SAVE_KIFU_CONFIRM_OVERWRITE
				)
		{
			InputMethodManager inputMethodManager =
					(InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
			//キャンセルを押したときの処理
			invisibleControl( true );
			setVisibility( GONE );
		}
		else if (this.dialogMode == MODE_LACKOFCOIN)
		{
			// Reachable only after enableRewardPlayButton has re-enabled this button, since
			// displayLackofCoinDialog disables it.
			context.rewardController.showReward();
		}
		else if (this.dialogMode == MODE_RESTART_GAME)
		{
			//キャンセルを押したときの処理
			invisibleControl( true );
			setVisibility( GONE );
		}
		else
		{
			// Matches the label set by showEndTumeRateMessage, which puts answer mode on this
			// button for tumerate games.
			if (context.ken1view.fetch.tumerateflag)
			{
				AnswerModeProc();
			}
			else
			{
				//待ったを指す処理
				invisibleControl( true );
				setVisibility( GONE );
				// The take-back count depends on whether the side to move has a non-zero player
				// value: 1 if so, 2 otherwise; the board buffer is rebuilt and redrawn afterwards,
				// and play resumes.
				if (context.ken1view.kihu.player[BannData.POS(context.ken1view.kihu.teban)] != 0)
				{
					//待ったを指す
					context.ken1view.kihu.Matta(1);
				} else
				{
					//待ったを指す
					context.ken1view.kihu.Matta(2);
				}

				context.ken1view.setBannBuffer();
				context.ken1view.invalidateSurface();
				context.ken1view.fetch.status = 1;
				context.gameStatus = CytaTia.GAME_PLAYING;
			}
		}
	}

	/**
	 * Increments config.gameCount on each call and switches the panel to the end-of-game layout.
	 */
	public void showEndMessage(String msg)
	{
    	context.config.gameCount++;

		dialogMode = MODE_END_GAME;

		//左右の余白を設定する
		background.setPadding((int)(widthPixel * 0.00),0 ,(int)(widthPixel * 0.00) ,0);

		// false keeps the bottom row INVISIBLE rather than GONE so its buttons keep their slots;
		// it must run before the banner flag is set, since it resets that flag.
		invisibleControl( false );

		// indexOf must be greater than 0, so the win character has to appear after the first
		// position: in 先手の勝ち it is at index 3 and counts, while a message starting with 勝 does
		// not.
		if( context.ken1view.fetch.tumeflag ||
				(context.ken1view.fetch.katikireflag && msg != null && msg.indexOf("勝") > 0) ){
			bOldProblemsBannerShow = true;
		}

		button_min.setVisibility(VISIBLE);
		resultText.setPadding(5, 10, 5, 10);
		resultText.setTextSize(normalResultTextSize);
		resultText.setText(msg);
		resultText.setVisibility(VISIBLE);

		// Normal games offer a rematch; tume and katikire games offer another problem.
		if( !context.ken1view.fetch.tumeflag && !context.ken1view.fetch.katikireflag ) {
			button_menu[INPUT_TOP01].setText("再対局");
		}
		else{
			button_menu[INPUT_TOP01].setText("別の問題");
		}
		button_menu[INPUT_TOP01].setVisibility(VISIBLE);

		// Problem lists are loaded lazily from file once and cached on the context.
		if( context.ken1view.fetch.tumeflag && context.tumelist == null ){
			context.tumelist = TumeProblemJSON.getFromFile(context);
		}
		if( context.ken1view.fetch.katikireflag && context.katilist == null ){
			context.katilist = KatikireProblemJSON.getFromFile(context);
		}

		// 問題リストが読み込めなければ別の問題ボタンを隠す
		if( context.ken1view.fetch.tumeflag && context.tumelist == null ) {
			button_menu[INPUT_TOP01].setVisibility(INVISIBLE);
			bOldProblemsBannerShow = false;
		}
		if( context.ken1view.fetch.katikireflag && context.katilist == null ) {
			button_menu[INPUT_TOP01].setVisibility(INVISIBLE);
			bOldProblemsBannerShow = false;
		}

		button_menu[INPUT_TOP02].setText("待った");
		button_menu[INPUT_TOP02].setVisibility(VISIBLE);

		button_menu[INPUT_TOP03].setText("終了");
		button_menu[INPUT_TOP03].setVisibility(VISIBLE);

		if (isShowAnswerMode()) {
			button_menu[INPUT_BOTTOM01].setText("解答モード");
		} else {
			button_menu[INPUT_BOTTOM01].setText("棋譜再生");
		}
		button_menu[INPUT_BOTTOM01].setVisibility(VISIBLE);

		// Without config.twitter the tweet button stays INVISIBLE from invisibleControl(false).
		if (context.config.twitter)
		{
			button_menu[INPUT_BOTTOM02].setText("Twitter");
			button_menu[INPUT_BOTTOM02].setVisibility(VISIBLE);
		}

		if( context.ken1view.fetch.katikireflag ){
			button_menu[INPUT_BOTTOM03].setText("掲示板");
			button_menu[INPUT_BOTTOM03].setVisibility(VISIBLE);
		}

		if( adEnd != null ) {
			adEnd.show();
		}
		setVisibility(VISIBLE);

		bEasyAd = false;
		// Sets fetch.status to 5 after the panel is shown, as showEndTumeRateMessage and
		// AnswerModeProc also do.
		context.ken1view.fetch.status = 5;
	}

	/**
	 * Shows the coin shortage prompt with only the watch-video button, which stays disabled until
	 * the video is cached and enableRewardPlayButton runs.
	 */
	public void displayLackofCoinDialog(int rewardFrom)
	{
		dialogMode = MODE_LACKOFCOIN;
		ignoreRewardDelegate = false;
		invisibleControl( true );
		background.setPadding((int)(widthPixel * 0.00),0 ,(int)(widthPixel * 0.00) ,0);

		button_close.setVisibility(VISIBLE);
		resultText.setPadding((int) (widthPixel * 0.05), 20, (int) (widthPixel * 0.05), 20);
		resultText.setGravity(Gravity.LEFT);
		resultText.setTextSize(smallResultTextSize);
		if( rewardFrom == REWARD_FROM_LACKOFCOIN ) {
			resultText.setText("プレイ用のコインがありません。動画を視聴してコインを獲得しますか？");
		}
		else {
			resultText.setText("動画を視聴してプレイ用コインを獲得しますか？");
		}
		resultText.setVisibility(VISIBLE);
		button_menu[INPUT_TOP02].setText("動画を視聴");
		// Base width 0.4 * widthPixel plus a weight share, for example 432 px on a 1080 px panel;
		// the INVISIBLE TOP01 and TOP03 still take their weight shares.
		button_menu[INPUT_TOP02].setLayoutParams( new LinearLayout.LayoutParams(
				(int)((double)widthPixel * 0.4), LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_TOP02].setVisibility(VISIBLE);
		button_menu[INPUT_TOP02].setEnabled(false);
		button_menu[INPUT_TOP01].setVisibility(INVISIBLE);
		button_menu[INPUT_TOP03].setVisibility(INVISIBLE);

		reward.setVisibility( VISIBLE );
		// The reward area starts its loading display before the controller is asked to cache the
		// video, whose completion is reported through enableRewardPlayButton or
		// errorLoardingRewardVideo.
		reward.startLoadingVideo();
		context.rewardController.cacheReward();

		// Must follow the setLayoutParams call above, because the new params start with zero
		// margins and this method edits the current params object.
		setOKCancelButtonMargin();
		setVisibility(VISIBLE);
	}

	public void enableRewardPlayButton(){
		// The mode guard ignores a load completion that arrives after the panel has switched to
		// another dialog.
		if( dialogMode == MODE_LACKOFCOIN ) {
			button_menu[INPUT_TOP02].setEnabled(true);
			reward.invisibleControl();
		}
	}
	/**
	 * Enables TOP01 and switches the reward area to its error display for the given ERROR_TYPE
	 * value.
	 */
	public void errorLoardingRewardVideo( int errorType ){
		button_menu[INPUT_TOP01].setEnabled(true);
		reward.setVisibility(VISIBLE);
		reward.errorLoadingVideo( errorType );
	}

	/**
	 * Switches to MODE_COMPLETE_REWARD so that the OK button (TOP01) reopens problem selection
	 * through clickButtonTOP01.
	 */
	public void completeRewardVideo(){
		dialogMode = MODE_COMPLETE_REWARD;
		invisibleControl( true );
		background.setPadding((int)(widthPixel * 0.05),0 ,(int)(widthPixel * 0.05) ,0);
		resultText.setPadding(5, 20, 5, 20);
		resultText.setGravity(Gravity.CENTER);
		resultText.setTextSize(smallResultTextSize);
		resultText.setText("コインを獲得しました！");
		resultText.setVisibility(VISIBLE);

		reward.setVisibility( VISIBLE );
		reward.completeVideo();

		button_menu[INPUT_TOP01].setText("OK");
		button_menu[INPUT_TOP01].setGravity(Gravity.CENTER);
		button_menu[INPUT_TOP01].setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	/**
	 * Starts another problem of the current kind at a level derived from the finished game,
	 * bypassing the selection dialog.
	 */
	public void startOldProblemsDirectly(){
		invisibleControl(true);
		String id = context.ken1view.fetch.qname;
		if( context.ken1view.fetch.tumeflag ){

			int level;
			// Level source: a key recognised by TumeOldProblemJSON supplies its own level;
			// otherwise the second character decides, with - giving 0 and a digit d giving d + 1,
			// so a name whose second character is 3 gives level 4.
			if( TumeOldProblemJSON.isMatchOldProblem( id) ){
				level = TumeOldProblemJSON.getLevelFromProblemKey(id);
			}
			else if( id.substring(1,2).equals("-") ){
				// 2文字目が'-'の問題はレベル0
				level = 0;
			}else{
				// Needs qname of at least two characters with a digit in position 1; anything else
				// throws from substring or Integer.valueOf.
				level = Integer.valueOf(id.substring(1,2)).intValue() + 1;
			}

			TumeDialog2.startOldProblem( context, level, -1, true);
		}else if( context.ken1view.fetch.katikireflag ){

			// For katikire the level is read directly from kihu.player[1].
			int level = context.ken1view.kihu.player[1];
			KatikireDialog2.startOldProblem( context, level, -1, true);
		}
	}

	/**
	 * Shows the opponent picker with both spinners preset to the current game's players.
	 */
	public void displayRestartGameDialog() {
		invisibleControl( true );

		background.setPadding((int)(widthPixel * 0.05),0 ,(int)(widthPixel * 0.05) ,0);

		dialogMode = MODE_RESTART_GAME;

		resultText.setTextSize(smallResultTextSize);
		resultText.setText("対局相手を入力してください");
		resultText.setPadding(5, 20, 5, 20);
		resultText.setVisibility(VISIBLE);

		spinner1.setVisibility(VISIBLE);
		listText1.setVisibility(VISIBLE);

		spinner2.setVisibility(VISIBLE);
		listText2.setVisibility(VISIBLE);

		int p1, p2;
		// When init_teban is 1, player[0] goes to the first spinner and player[1] to the second;
		// otherwise the two are swapped.
		if( context.ken1view.kihu.init_teban == 1 ) {
			p1 = context.ken1view.kihu.player[0];
			p2 = context.ken1view.kihu.player[1];
		}
		else{
			p1 = context.ken1view.kihu.player[1];
			p2 = context.ken1view.kihu.player[0];
		}

		// Names come from getPlayerNameFromValue; a name not in the list falls back to the human
		// entry in setSpinnerSelection.
		setSpinnerSelection(spinner1, context.ken1view.kihu.getPlayerNameFromValue(p1));
		setSpinnerSelection(spinner2, context.ken1view.kihu.getPlayerNameFromValue(p2));

		button_menu[INPUT_TOP01].setText("対局");
		button_menu[INPUT_TOP01].setVisibility(VISIBLE);
		button_menu[INPUT_TOP02].setText("キャンセル");
		button_menu[INPUT_TOP02].setVisibility(VISIBLE);

		setOKCancelButtonMargin();
		setVisibility(VISIBLE);
	}

	//Kifuを保存するダイアログを出す
	public void displayKIFSaveDialog()
	{
		// 10dp top margin for the file-name field.
		int buttonMargin = (int)convertDpToPixel(context, 10);
		KIFFileIO kfio = new KIFFileIO(context);
		// When the stored file count is over the limit, the delete confirmation is shown instead
		// and nothing else in this method runs.
		if( kfio.isFileNumOverLimit() ){
			displayKIFDeleteConfirmDialog();
			return;
		}
		//左右の余白を設定する
		background.setPadding((int)(widthPixel * 0.05),0 ,(int)(widthPixel * 0.05) ,0);

		invisibleControl( true );
		dialogMode = MODE_SAVE_KIFU;

		resultText.setTextSize(smallResultTextSize);
		resultText.setText("ファイル名を入力してください");
		resultText.setPadding(5, 20, 5, 0);
		resultText.setVisibility(VISIBLE);

		editText.setVisibility(VISIBLE);
		// Pre-fills the field with the name suggested by KIFFileIO.
		String fname = kfio.getOutputKIFName();
		editText.setText(fname);
		((ViewGroup.MarginLayoutParams)editText.getLayoutParams()).setMargins(defaultMargin, buttonMargin, defaultMargin ,defaultMargin);

		button_menu[INPUT_TOP01].setText("保存");
		button_menu[INPUT_TOP01].setVisibility(VISIBLE);
		button_menu[INPUT_TOP02].setText("キャンセル");
		button_menu[INPUT_TOP02].setVisibility(VISIBLE);

		setOKCancelButtonMargin();
		setVisibility(VISIBLE);
	}
	//ファイル削除の確認ダイアログを出す
	private void displayKIFDeleteConfirmDialog()
	{
		invisibleControl( true );
		dialogMode = MODE_SAVE_KIFU_CONFIRM_DELETE;

		//左右の余白を設定する
		background.setPadding((int)(widthPixel * 0.05),0 ,(int)(widthPixel * 0.05) ,0);

		resultText.setTextSize(smallResultTextSize);
		resultText.setText("ファイル数の上限を超えています。\n既存のファイルを削除しますか？");
		resultText.setPadding(5, 10, 5, 10);
		resultText.setVisibility(VISIBLE);

		button_menu[INPUT_TOP01].setText("はい");
		button_menu[INPUT_TOP01].setVisibility(VISIBLE);
		button_menu[INPUT_TOP02].setText("いいえ");
		button_menu[INPUT_TOP02].setVisibility(VISIBLE);

		setOKCancelButtonMargin();
		setVisibility(VISIBLE);
	}

	//上書きの確認ダイアログを出す
	private void displayKIFSaveConfirmDialog()
	{
		invisibleControl( true );
		dialogMode = MODE_SAVE_KIFU_CONFIRM_OVERWRITE;

		//左右の余白を設定する
		background.setPadding((int)(widthPixel * 0.05),0 ,(int)(widthPixel * 0.05) ,0);

		resultText.setTextSize(smallResultTextSize);
		resultText.setText("同名のファイルが存在します。\n上書きしますか？");
		resultText.setPadding(5, 10, 5, 10);
		resultText.setVisibility(VISIBLE);

		button_menu[INPUT_TOP01].setText("はい");
		button_menu[INPUT_TOP01].setVisibility(VISIBLE);
		button_menu[INPUT_TOP02].setText("いいえ");
		button_menu[INPUT_TOP02].setVisibility(VISIBLE);

		setOKCancelButtonMargin();
		setVisibility(VISIBLE);
	}

	//Kifuをストレージに保存する
	public int saveKIFtoSDCard()
	{
		KihuList kihu = context.ken1view.kihu;
		String fname = editText.getText().toString();
		String kif = kihu.getKIFString(0);
		KIFFileIO kfio = new KIFFileIO(context);
		invisibleControl(true);
		setVisibility(GONE);

		if( !KIFFileIO.isExternalStorageWritable() ) {
			Toast.makeText(context, "【失敗】書き込み可能なストレージがありません。", Toast.LENGTH_SHORT).show();
			return RET_SAVE_KIFU_NG;
		}

		if( dialogMode == MODE_SAVE_KIFU ) {
			// The existence check adds .kif to the name while makeFile receives the bare name, and
			// the check is made only in MODE_SAVE_KIFU.
			if( kfio.isExistsFile(fname+".kif") ) {
				return RET_SAVE_KIFU_CONFIRM_OVERWRITE;
			}
		}
		if( !kfio.makeFile(fname,kif) ){
			Toast.makeText(context, "ファイルの保存に失敗しました", Toast.LENGTH_LONG).show();
			return RET_SAVE_KIFU_NG;
		}
		Toast.makeText(context, "保存しました。保存した棋譜はメイン画面のサイドメニューから開けます", Toast.LENGTH_LONG).show();

		return  RET_SAVE_KIFU_OK;
	}

	/**
	 * Result screen for tumerate problems; kaisetsuflag true means solved, and the message is
	 * chosen for correct, correct at the last level, or wrong.
	 */
	public void showEndTumeRateMessage(boolean kaisetsuflag )
	{
		context.config.gameCount++;

		dialogMode = MODE_END_GAME;

		//左右の余白を設定する
		background.setPadding((int)(widthPixel * 0.00),0 ,(int)(widthPixel * 0.00) ,0);

		invisibleControl( true );

		button_min.setVisibility(VISIBLE);

		resultText.setPadding(5, 10, 5, 10);

		String msg;

		if (kaisetsuflag)
		{
			if( context.ken1view.fetch.qlevel == CytaTia.MAX_TUMERATE_LEVEL )
			{
				msg = "最終問題クリア！！";
			}
			else {
				msg = "正解！！";
			}
		}
		else
		{
			msg = "不正解";
		}


		// レベルアップの処理
		if( context.ken1view.fetch.qlevel < CytaTia.MAX_TUMERATE_LEVEL ) {
			// A level-up happens only when solving a problem at exactly the player's current
			// maximum below MAX_TUMERATE_LEVEL: with maxTumeLevel 3 and qlevel 3 the text gains
			// 3→4, both values become 4 and the config is saved.
			if( context.config.maxTumeLevel == context.ken1view.fetch.qlevel && kaisetsuflag ) {
				msg = String.format("%s\n(レベルアップ%d→%d)", msg, context.config.maxTumeLevel, context.config.maxTumeLevel+1 );
				context.config.maxTumeLevel++;
				context.ken1view.fetch.qlevel++;
				context.configUpdate(false);
			}
		}

		resultText.setTextSize(normalResultTextSize);
		resultText.setText(msg);
		resultText.setVisibility(VISIBLE);

		button_menu[INPUT_TOP01].setText("別の問題");
		button_menu[INPUT_TOP01].setVisibility(VISIBLE);

		button_menu[INPUT_TOP02].setText("解答モード");
		button_menu[INPUT_TOP02].setVisibility(VISIBLE);

		button_menu[INPUT_TOP03].setText("終了");
		button_menu[INPUT_TOP03].setVisibility(VISIBLE);

		// Unlike showEndMessage, the tweet button is shown here without checking config.twitter.
		button_menu[INPUT_BOTTOM02].setText("Twitter");
		button_menu[INPUT_BOTTOM02].setVisibility(VISIBLE);
		// A fixed width of a third of the panel with no weight; the next invisibleControl restores
		// the shared-weight params.
		button_menu[INPUT_BOTTOM02].setLayoutParams(new LinearLayout.LayoutParams(
				widthPixel / 3, LinearLayout.LayoutParams.WRAP_CONTENT));

		if( adEnd != null )
		{
			adEnd.show();
		}
		setVisibility(VISIBLE);
		context.ken1view.fetch.status = 5;
	}

	/**
	 * Asks the promotion question; rev puts the text in the rotated resultText2 and draws both
	 * buttons turned 180 degrees, with their labels swapped to match onClick.
	 */
	public void showNariMessage(String msg, boolean rev)
	{
		background.setPadding((int)(widthPixel * 0.05),0 ,(int)(widthPixel * 0.05) ,0);

		invisibleControl( true );

		isRev = rev;
		if( isRev )
		{
			resultText2.setPadding(5, 10, 5, 10);
			resultText2.setText(msg);
			resultText2.setRev(true);
			resultText2.setVisibility(VISIBLE);
		}
		else
		{
			resultText.setPadding(5, 10, 5, 10);
			resultText.setTextSize(normalResultTextSize);
			resultText.setText(msg);
			resultText.setVisibility(VISIBLE);
		}

		if (!isRev)
			button_nari[0].setText("はい");
		else
			button_nari[0].setText("いいえ");
		button_nari[0].setRev(rev);
		button_nari[0].setVisibility(VISIBLE);
		// Requests a redraw so the button is drawn again with the new rotation.
		button_nari[0].invalidate();

		if (!isRev)
			button_nari[1].setText("いいえ");
		else
			button_nari[1].setText("はい");
		button_nari[1].setRev(rev);
		button_nari[1].setVisibility(VISIBLE);

		setVisibility(VISIBLE);
	}

	/**
	 * Sets a 10dp top margin and defaultMargin on the other sides of TOP01 and TOP02, for example
	 * 20 px on a 320dpi display; it edits the current params, so it must follow any
	 * setLayoutParams on these buttons.
	 */
	public void setOKCancelButtonMargin()
	{
		int buttonMargin = (int)convertDpToPixel(context, 10);
		((ViewGroup.MarginLayoutParams)button_menu[INPUT_TOP01].getLayoutParams()).setMargins(defaultMargin, buttonMargin, defaultMargin, defaultMargin);
		((ViewGroup.MarginLayoutParams)button_menu[INPUT_TOP02].getLayoutParams()).setMargins(defaultMargin, buttonMargin, defaultMargin ,defaultMargin);
	}
	/**
	 * Returns every widget to a hidden default before a dialog is built: flags cleared, buttons
	 * re-enabled, gravity back to CENTER, widths back to 0 with weight 1, and the ad hidden.
	 * allDisplayOff chooses GONE over INVISIBLE for the bottom row only.
	 */
	public void invisibleControl(boolean allDisplayOff)
	{
		this.bOldProblemsBannerShow = false;	// ボタン表示フラグをリセット
		this.bOldProblemsBannerPressed = false;
		button_min.setVisibility(GONE);
		button_close.setVisibility(GONE);

		guideText.setVisibility(GONE);
		resultText.setGravity(Gravity.CENTER);
		resultText.setVisibility(GONE);
		resultText2.setVisibility(GONE);

		reward.setVisibility( GONE );

		editText.setVisibility(GONE);

		spinner1.setVisibility(GONE);
		listText1.setVisibility(GONE);

		spinner2.setVisibility(GONE);
		listText2.setVisibility(GONE);

		button_nari[0].setVisibility(GONE);
		button_nari[0].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_nari[1].setVisibility(GONE);
		button_nari[1].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		button_menu[INPUT_TOP01].setEnabled(true);
		button_menu[INPUT_TOP01].setVisibility(GONE);
		button_menu[INPUT_TOP01].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_TOP02].setEnabled(true);
		button_menu[INPUT_TOP02].setVisibility(GONE);
		button_menu[INPUT_TOP02].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_TOP03].setEnabled(true);
		button_menu[INPUT_TOP03].setVisibility(GONE);
		button_menu[INPUT_TOP03].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		if( allDisplayOff ) {
			button_menu[INPUT_BOTTOM01].setVisibility(GONE);
			button_menu[INPUT_BOTTOM02].setVisibility(GONE);
			button_menu[INPUT_BOTTOM03].setVisibility(GONE);
		}
		else{
			button_menu[INPUT_BOTTOM01].setVisibility(INVISIBLE);
			button_menu[INPUT_BOTTOM02].setVisibility(INVISIBLE);
			button_menu[INPUT_BOTTOM03].setVisibility(INVISIBLE);
		}
		button_menu[INPUT_BOTTOM01].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_BOTTOM02].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		button_menu[INPUT_BOTTOM03].setLayoutParams(new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
       	// Clears the compound drawables of BOTTOM03; the icon set in the constructor is on
       	// BOTTOM02, which keeps it.
       	button_menu[INPUT_BOTTOM03].setCompoundDrawables(null,null,null,null);

		button_guide.setVisibility(GONE);

		if( adEnd != null )
		{
			adEnd.hide();
		}
	}

	private boolean isShowAnswerMode() {
		// Requires both a tume game and config.answerMode.
		return (context.ken1view.fetch.tumeflag && context.config.answerMode);
	}

	/**
	 * Rewinds the kifu to its first position, enters menu state 7 with ansflag set, redraws, then
	 * sets status 5 and starts ComSearchTask with argument 4.
	 */
	private void AnswerModeProc()
	{
		context.ken1view.kihu.First();

		context.ken1view.fetch.status = 7;
		context.ken1view.fetch.ansflag = true;
		context.setMenuState(7);

		context.ken1view.setBannBuffer();
		context.ken1view.invalidateSurface();

		Toast.makeText(context,"次へをタップして1手進めるか、自分で王手(又は王手回避)を指してください",Toast.LENGTH_LONG).show();

		context.ken1view.fetch.status = 5;

		new ComSearchTask(context).execute(Long.valueOf(4));
	}
	/**
	 * Enters replay: resume is cleared, the resume file is deleted only for normal games with
	 * errors ignored, and status and menu state become 7 before the redraw.
	 */
	private void PlayModeProc()
	{
		//棋譜再生の処理
		context.ken1view.isresume = false;

		if (!context.ken1view.fetch.tumeflag && !context.ken1view.fetch.katikireflag) {
			try {
				context.deleteFile(CytaTia.RESUME_PATH);
			} catch (Exception e)
			{
			}
		}

		context.ken1view.fetch.status = 7;
		context.setMenuState(7);

		context.ken1view.setBannBuffer();
		context.ken1view.invalidateSurface();
	}

	/**
	 * Hides the panel and its ad without resetting any widget, so restoreLayout can show it again
	 * unchanged; the board is redrawn in both directions.
	 */
	public void minimizeLayout(){
		if( adEnd != null ) {
			adEnd.hide();
		}
		setVisibility(GONE);
		bMinimize = true;
		context.ken1view.invalidateSurface();
	}
	public void restoreLayout(){
		if( adEnd != null ) {
			adEnd.show();
		}
		setVisibility(VISIBLE);
		bMinimize = false;
		context.ken1view.invalidateSurface();
	}
	/**
	 * Clears the minimised flag without showing the panel or the ad.
	 */
	public void resetInstance() {
		bMinimize = false;
	}

	/**
	 * Scales dp by densityDpi / 160, for example 20dp at 480dpi gives 60 px; callers cast the
	 * result to int, dropping any fraction.
	 */
	public static float convertDpToPixel(Context context, float dp){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
}
