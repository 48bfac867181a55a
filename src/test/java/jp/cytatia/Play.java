package jp.cytatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import java.lang.reflect.*;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** Shared test steps: start, draw and touch the board, wait for COM, dialogs, screen texts, toasts. */
final class Play {
	static CytaTia start() {
		CytaTia a = Robolectric.buildActivity(CytaTia.class).setup().get();
		idle();
		return a;
	}

	static void idle() {
		// Runs every task that is due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void draw(CytaTia a) {
		// The view is drawn first so the rects used by square and hand lookups reflect the current
		// layout.
		a.ken1view.onDrawSurface(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
	}

	/** Centre of square xy (x*10+y), scanned with the view's getMasume. */
	static Point square(CytaTia a, int xy) throws Exception {
		draw(a);
		Method m = CytaTiaView.class.getDeclaredMethod("getMasume", int.class, int.class);
		m.setAccessible(true);
		Rect r = null;
		// Every second pixel is scanned. The box grows around the hits for xy and its centre is
		// touched. A square never hit leaves r null.
		for (int x = 0; x < a.ken1view.getWidth(); x += 2)
			for (int y = 0; y < a.ken1view.getHeight(); y += 2)
				if ((Integer) m.invoke(a.ken1view, x, y) == xy) {
					if (r == null) r = new Rect(x, y, x, y);
					r.union(x, y);
				}
		return new Point(r.centerX(), r.centerY());
	}

	/** A piece in hand of signed kind (1..13 bottom side, negative top). */
	static Point hand(CytaTia a, int kind) throws Exception {
		draw(a);
		Rect[] r = (Rect[]) get(a, "komarect");
		Point[] k = (Point[]) get(a, "komakind");
		for (int i = 0; i < k.length; i++)
			if (k[i].x < 11 && k[i].y == kind && r[i].left >= 0) return new Point(r[i].left + 2, r[i].centerY());
		throw new AssertionError("not in hand: " + kind);
	}

	/** A private field of the view. */
	static Object get(CytaTia a, String name) throws Exception {
		return get(a.ken1view, CytaTiaView.class, name);
	}

	/** A private field of obj, declared in class c. */
	static Object get(Object obj, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	/** Clicks the MenuGridView button with that label. */
	static void grid(CytaTia a, String label) {
		for (int i = 0; i < a.grid.getAdapter().getCount(); i++)
			if (label.equals(a.grid.getAdapter().getItem(i))) {
				a.grid.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no button: " + label);
	}

	/** Clicks the result panel's button_menu[i] (ResultLayout.INPUT_*). */
	static void result(CytaTia a, int i) throws Exception {
		((View[]) get(a.layout_result, ResultLayout.class, "button_menu"))[i].performClick();
		idle();
	}

	static void touch(CytaTia a, Point p) { // DOWN + UP
		for (int act : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			a.ken1view.onTouchEvent(MotionEvent.obtain(0, 0, act, p.x, p.y, 0));
		idle();
	}

	/** A move by touch: from = square, or hand index 0..6 (歩香桂銀金角飛) of the side to move. */
	static void move(CytaTia a, int from, int to) throws Exception {
		// Hand index to kind. 金 is 13, placed between 銀 (4) and 角 (5). The sign comes from teban,
		// so the piece belongs to the side to move.
		int[] kind = {1, 2, 3, 4, 13, 5, 6};
		touch(a, from >= 11 ? square(a, from) : hand(a, kind[from] * a.ken1view.kihu.teban));
		touch(a, square(a, to));
	}

	/** Idles the main looper until cond holds (at most 20 s). */
	static void waitFor(BooleanSupplier cond) throws Exception {
		// Sleeps 20 ms and idles each round. After 1000 rounds (about 20 s) it fails.
		for (int i = 0; !cond.getAsBoolean(); i++, Thread.sleep(20), idle())
			if (i > 1000) throw new AssertionError("timed out");
	}

	/** Waits for the human's turn or the game's end. */
	static void waitHuman(CytaTia a) throws Exception {
		waitFor(() -> a.ken1view.fetch.status == 1 || a.gameStatus == CytaTia.GAME_END);
	}

	/** Title button i (0 対局, 1 中断局から再開, 2 詰将棋, 3 勝ち切れ将棋), past the 500 ms guard. */
	static void title(CytaTia a, int i) {
		// Cleared so the 500 ms guard does not swallow the click.
		CytaTia.click_time = 0;
		a.button_menu[i].performClick();
		idle();
	}

	/** The shown TextView (or Button) whose text starts with t, or null. */
	static TextView text(CytaTia a, String t) {
		return text(a.getWindow().getDecorView(), t);
	}

	static TextView text(View v, String t) {
		// Hidden views are skipped. A prefix match lets texts carry a suffix.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(t)) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView r = text(((ViewGroup) v).getChildAt(i), t);
			if (r != null) return r;
		}
		return null;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
