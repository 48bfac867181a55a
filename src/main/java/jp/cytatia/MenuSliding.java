/*
 * Builds a panel for the title screen that comes in from the left: a vertical SlideMenu of text
 * items, two thirds of the given width wide, added over the activity content by setMenu and hidden
 * at first. SlideMenu.toggle shows the panel with a slide-in animation or hides it at once, and
 * setSlidingEnabled can block opening. A click on an item hides the panel without animation, then
 * opens the config screen, opens KihuLoadActivity in load mode, or starts the data download. clear
 * empties the panel and drops the item and activity references.
 */
package jp.cytatia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

//--------------------------------------------------
//	タイトル画面のサイドメニュー (左から出る)
//	設定 / 棋譜を開く / 問題データのダウンロード
//--------------------------------------------------
public class MenuSliding implements View.OnClickListener {
	private static final int ANIMATION_MS = 250;

	private CytaTia context;
	private int width;
	public SlideMenu menu;
	private TextView itemConfig = null;
	private TextView itemKihuLoad = null;
	private TextView itemDownload = null;

	// メニュー本体
	public class SlideMenu extends LinearLayout {
		/**
		 * When this is false, toggle never opens the panel but can still close it.
		 */
		private boolean enabled = true;

		public SlideMenu(Context context) {
			super(context);
		}

		public void toggle() {
			toggle(true);
		}

		public void toggle(boolean animated) {
			if (getVisibility() == VISIBLE) {
				setVisibility(GONE);
			} else if (enabled) {
				setVisibility(VISIBLE);
				bringToFront();
				if (animated) {
					// The panel starts offset left by its own width, so it slides in from off
					// screen; hiding has no animation.
					TranslateAnimation anim = new TranslateAnimation(-width, 0, 0, 0);
					anim.setDuration(ANIMATION_MS);
					startAnimation(anim);
				}
			}
		}

		// 対局中などは開けない (開いていれば閉じる)
		public void setSlidingEnabled(boolean enabled) {
			this.enabled = enabled;
			if (!enabled) setVisibility(GONE);
		}

		public boolean isMenuShowing() {
			return getVisibility() == VISIBLE;
		}
	}

	public MenuSliding(CytaTia context, int width) {
		this.context = context;
		// This is the panel width after integer division; for example, a width of 1080 gives 1080
		// * 2 / 3 = 720.
		this.width = width * 2 / 3;
		menu = new SlideMenu(context);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.setBackgroundColor(Color.argb(230, 20, 20, 20));
		// The panel is clickable so that touches on its background are consumed by the panel
		// itself.
		menu.setClickable(true);
		menu.setVisibility(View.GONE);
	}

	public void setMenu() {
		itemConfig = addItem("設定");
		// The load item exists only when bUseKIFLoad is set; otherwise itemKihuLoad stays null and
		// can never equal the clicked view.
		if (CytaTia.bUseKIFLoad) itemKihuLoad = addItem("棋譜を開く");
		itemDownload = addItem("問題データのダウンロード");
		// The panel is added to the activity content in addition to the existing layout, width
		// wide and full height.
		context.addContentView(menu, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private TextView addItem(String label) {
		TextView item = new TextView(context);
		item.setText(label);
		item.setTextColor(Color.WHITE);
		item.setTextSize(18);
		item.setPadding(30, 30, 30, 30);
		item.setOnClickListener(this);
		menu.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return item;
	}

	@Override
	public void onClick(View v) {
		// The panel is hidden first, whichever item was tapped.
		menu.toggle(false);
		if (v == itemConfig) {
			context.startActivityForResult(new Intent(context, ConfigActivity.class), CytaTia.ACTIVITY_CONFIG);
		} else if (v == itemKihuLoad) {
			Intent in = new Intent(context, KihuLoadActivity.class);
			// KEY 0 opens KihuLoadActivity in load mode; only DELETEONLY (1) selects delete-only
			// mode.
			in.putExtra("KEY", 0);
			context.startActivityForResult(in, CytaTia.ACTIVITY_KIHULOAD);
		} else if (v == itemDownload) {
			context.dataDownload();
		}
	}

	public void clear() {
		menu.removeAllViews();
		itemConfig = null;
		itemKihuLoad = null;
		itemDownload = null;
		// After clear, context is null and the items are gone, so setMenu and onClick must not be
		// used on this object again.
		context = null;
	}
}
