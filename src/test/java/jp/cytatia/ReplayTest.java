/*
 * Tests replay mode, which is status 7, after a four-move two-player game: the navigation buttons,
 * the move list opened by a swipe, restarting against COM from the shown position, editing, a
 * mated position loaded from KIF, and going back to the title. start plays 77-76, 33-34, 27-26 and
 * 83-84. shows checks the move counter, the header text and one square of bann_buffer.
 */
package jp.cytatia;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
	CytaTia a;
	CytaTiaView v;

	/** Two-player game of 4 moves, then 再生モード. */
	void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = Play.start();
		v = a.ken1view;
		GameDialog.startGame(a, 0, 0, 0);
		Play.idle();
		int[] m = {77, 76, 33, 34, 27, 26, 83, 84};
		for (int i = 0; i < m.length; i += 2) Play.move(a, m[i], m[i + 1]);
		Play.grid(a, "再生モード");
		Play.click(BUTTON_POSITIVE);
		assertEquals(7, v.fetch.status);
	}

	void shows(int n, String header, int sq, int piece) throws Exception {
		assertEquals(n, v.kihu.nowtesuu);
		assertEquals(header, ((TextView) Play.get(a, CytaTia.class, "mHeaderRightText")).getText().toString());
		// bann_buffer is indexed by square xy: 1 is the bottom side's pawn, -1 the top side's
		// pawn, and 0 an empty square. At move 3, square 84 is 0 because 83-84 has not been played
		// yet.
		assertEquals(piece, ((int[]) Play.get(v, CytaTiaView.class, "bann_buffer"))[sq]);
	}

	void swipe(int x0, int x1) {
		long t = SystemClock.uptimeMillis();
		// Sends DOWN, MOVE and UP at x0, the midpoint and x1, 20 ms apart at y 200. swipe(10, 300)
		// touches x = 10, 155 and 300.
		for (int i = 0; i < 3; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? 0 : i == 1 ? 2 : 1, x0 + (x1 - x0) * i / 2, 200, 0));
	}

	ListView list() {
		return (ListView) a.layout_kihu.getChildAt(0);
	}

	@Test
	public void navigation() throws Exception {
		start();
		Play.grid(a, "最初");
		shows(0, "", 77, 1);
		Play.grid(a, "次");
		shows(1, "001 ▲７六歩", 76, 1);
		Play.grid(a, "最後");
		shows(4, "004 △８四歩", 84, -1);
		Play.grid(a, "前");
		shows(3, "003 ▲２六歩", 84, 0);
	}

	@Test
	public void moveList() throws Exception {
		start();
		swipe(10, 300);
		assertEquals(View.VISIBLE, a.layout_kihu.getVisibility());
		assertEquals(4, list().getCount());
		assertEquals("002 △３四歩", list().getItemAtPosition(1));
		// The checked row is the current move, the fourth.
		assertEquals(3, list().getCheckedItemPosition());
		list().performItemClick(null, 1, 1);
		shows(2, "002 △３四歩", 34, -1);
		swipe(300, 10);
		assertEquals(View.GONE, a.layout_kihu.getVisibility());
	}

	@Test
	public void restartGoesOnWithCom() throws Exception {
		start();
		Play.grid(a, "前");
		Play.grid(a, "前");
		Play.grid(a, "再開");
		Spinner s1 = (Spinner) Play.get(a.layout_result, ResultLayout.class, "spinner1");
		assertEquals("人間", s1.getSelectedItem());
		a.layout_result.setSpinnerSelection(s1, "レベル０");
		Play.result(a, ResultLayout.INPUT_TOP01);
		// Two 前 presses go from move 4 back to move 2. COM then plays move 3, so both the counter
		// and maxtesuu become 3 and the later moves are dropped.
		Play.waitFor(() -> v.kihu.nowtesuu == 3 && v.fetch.status == 1);
		assertEquals(3, v.kihu.maxtesuu);
		// kihuKI2 is indexed by move number, so entry 2 is the second move.
		assertEquals("３四歩", v.kihu.kihuKI2[2]);
		assertEquals(-1, v.kihu.isrev); // the human (後手) sits at the bottom
		assertEquals(0, v.kihu.player[0]);
		assertEquals(1, v.kihu.player[1]);
	}

	@Test
	public void editMovesBothSidesFromShownPosition() throws Exception {
		start();
		Play.grid(a, "前");
		Play.grid(a, "前");
		Play.grid(a, "編集");
		Play.click(BUTTON_POSITIVE);
		Play.move(a, 17, 16);
		Play.move(a, 43, 44);
		// The two edited moves become moves 3 and 4 in place of 27-26 and 83-84, so maxtesuu stays
		// 4.
		assertEquals(4, v.kihu.maxtesuu);
		assertEquals("１六歩", v.kihu.kihuKI2[3]);
		assertEquals("４四歩", v.kihu.kihuKI2[4]);
		assertEquals(4, list().getCount());
		assertEquals(3, list().getCheckedItemPosition());
	}

	@Test
	public void mateRefusesRestartAndEditSaysMate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = Play.start();
		v = a.ken1view;
		// e is four empty cells and r a full empty rank. The file puts the top king on 51, a pawn
		// on 53 and the bottom king on 59, with a gold in hand and one move, ５二金打.
		String e = " ・".repeat(4), r = "|" + e + " ・" + e + "|\n";
		new KIFFileIO(a).makeFile("m", "後手の持駒：なし\n|" + e + "v玉" + e + "|\n" + r + "|" + e + " 歩" + e + "|\n"
				+ r.repeat(5) + "|" + e + " 玉" + e + "|\n先手の持駒：金\n   1 ５二金打\n");
		v.loadKIF("m.kif");
		Play.grid(a, "最後");
		Play.grid(a, "再開");
		assertEquals("終局しているため再開できません", Play.toast());
		assertEquals(View.GONE, a.layout_result.getVisibility());
		Play.grid(a, "最初");
		Play.grid(a, "編集");
		Play.click(BUTTON_POSITIVE);
		// Hand index 4 is the gold, and dropping it on 52 from the first position mates.
		Play.move(a, 4, 52);
		assertEquals("本局面で詰みです。", Play.toast());
	}

	@Test
	public void backToTitle() throws Exception {
		start();
		Play.grid(a, "戻る");
		Play.click(BUTTON_POSITIVE);
		// Status 0 and a visible 対局 button mean the title screen is back.
		assertEquals(0, v.fetch.status);
		assertTrue(a.button_menu[0].isShown());
	}
}
