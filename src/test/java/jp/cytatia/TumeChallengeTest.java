/*
 * Tests 詰将棋 challenge mode against the rate problem list. open chooses a level in the dialog and
 * checks the limits shown, and begin starts the problem and checks the board and timer. The tests
 * solve a problem with the built-in solver to level up, and cover 待った, giving up and running out
 * of time; the last two must leave the level unchanged.
 */
package jp.cytatia;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import java.util.ArrayList;
import jp.cytatia.common.TumeRateProblemJSON;
import jp.cytatia.search.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TumeChallengeTest {
	// the title's 詰将棋 → チャレンジ at level lv (typed into the NumberPicker)
	static TumeRateProblemJSON open(CytaTia a, int lv) throws Exception {
		// The rate list loads in the background after start; qid and its arrays are read from it
		// below.
		Play.waitFor(() -> a.tumeratelist != null);
		ConfigDataJSON.writeText(a, TumeProblemJSON.LIST_PATH, "{\"length\":1,\"key\":[\"X0261210\"],\"date\":[\"261210\"],\"level\":[0]}");
		// After 別の問題 the dialog is already open, so the title button is pressed only when it is
		// not.
		if (!(Play.dialog() instanceof TumeDialog2 && Play.dialog().isShowing())) Play.title(a, 2);
		View d = Play.dialog().getWindow().getDecorView();
		Play.text(d, "チャレンジ").performClick();
		// Typing the level into the picker's text field chooses the problem, so qid is read only
		// after this.
		SideMenuTest.all(d, EditText.class, new ArrayList<EditText>()).get(0).setText("" + lv);
		TumeRateProblemJSON t = a.tumeratelist;
		int q = a.ken1view.fetch.qid;
		assertNotNull(t.board[q]);
		String s = Play.text(d, "\n【制限時間】").getText().toString();
		assertTrue(s, s.contains(t.tume_limit[q] + "秒") && s.contains(t.matta[q] == -1 ? "無制限" : t.matta[q] + "回"));
		return t;
	}

	// 開始: the board from Jyouseki, then 用意, 始め and the timer
	static int begin(CytaTia a) throws Exception {
		Play.click(BUTTON_POSITIVE);
		int q = a.ken1view.fetch.qid;
		BannData b = new BannData();
		// Decodes the problem's board string the way the app does and compares it square by square
		// with the board shown.
		byte[] l = new Jyouseki().decode(a.tumeratelist.board[q]);
		new Jyouseki().DecodeCheck(l, l.length, b, 1);
		assertArrayEquals(b.bann, a.ken1view.bann.bann);
		Play.waitFor(() -> Play.text(a, "残り ") != null);
		// Seconds used so far: the limit minus the digits of the 残り text. For example, a 60-second
		// limit showing 残り 59 gives 1; anything from 0 to 2 passes.
		int n = a.tumeratelist.tume_limit[q] - Integer.parseInt(Play.text(a, "残り ").getText().toString().replaceAll("\\D", ""));
		assertTrue(n >= 0 && n < 3);
		return q;
	}

	@Test
	public void dataLoadedAndEveryLevelHasAProblem() throws Exception {
		CytaTia a = Play.start();
		a.config.maxTumeLevel = 50;
		TumeRateProblemJSON t = open(a, 1);
		// Each per-problem array has 5500 entries.
		for (Object o : new Object[] {t.rate, t.board, t.matta, t.tume_limit, t.tume_limit2}) assertEquals(5500, java.lang.reflect.Array.getLength(o));
		// open asserts a board for the chosen qid, so this checks that every level up to 50 has a
		// problem.
		for (int lv = 2; lv <= 50; lv++) open(a, lv);
	}

	@Test
	public void solvedInTimeLevelsUp() throws Exception {
		CytaTia a = Play.start();
		open(a, 1);
		begin(a);
		KihuList k = a.ken1view.kihu;
		while (a.gameStatus != 3) {
			// TumeSolve(1, 11) gives 先手's next mating move for the current board.
			int te = a.ken1view.search.TumeSolve(1, 11);
			Play.move(a, BannData.OXY(te), BannData.NXY(te));
			// At status 3 the view waits on a dialog; a move carrying 0x8000, the promotion bit,
			// is answered positive and any other move negative.
			if (a.ken1view.fetch.status == 3) Play.click(te >= 0x8000 ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
			// Loops until it is 先手's turn again with the view idle, or until the game has ended.
			Play.waitFor(() -> a.ken1view.fetch.status == 1 && k.teban == 1 || a.gameStatus == 3);
		}
		assertNotNull(Play.text(a, "正解！！\n(レベルアップ1→2)"));
		assertEquals(2, a.config.maxTumeLevel);
		Play.result(a, ResultLayout.INPUT_TOP01); // 別の問題: the new level
		assertEquals("2", SideMenuTest.all(Play.dialog().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).getText().toString());
	}

	@Test
	public void mattaCountedTimeOutAndGiveUpAreWrong() throws Exception {
		CytaTia a = Play.start();
		a.config.maxTumeLevel = 41;
		// Level 41 allows no 待った, so the grid offers only ギブアップ.
		open(a, 41); // 待った 0回: not offered
		begin(a);
		assertEquals(0, a.ken1view.fetch.mattaremaining);
		assertEquals(1, a.grid.getAdapter().getCount());
		Play.grid(a, "ギブアップ");
		assertNotNull(Play.text(a, "不正解"));
		Play.result(a, ResultLayout.INPUT_TOP01);
		open(a, 11); // 待った 3回
		int q = begin(a);
		int te = a.ken1view.search.TumeSolve(1, 11);
		Play.move(a, BannData.OXY(te), BannData.NXY(te));
		// nowtesuu 2 means COM has replied to the move.
		Play.waitFor(() -> a.ken1view.fetch.status == 1 && a.ken1view.kihu.nowtesuu == 2);
		// 待った takes back both moves, and the count on the button drops from 3 to 2.
		Play.grid(a, "待った(3)");
		assertEquals(0, a.ken1view.kihu.nowtesuu);
		assertEquals("待った(2)", a.grid.getAdapter().getItem(0));
		// time-out: the clock set one second before the limit
		java.lang.reflect.Field f = CytaTiaView.class.getDeclaredField("timerCount");
		f.setAccessible(true);
		f.set(a.ken1view, a.tumeratelist.tume_limit[q] - 1);
		Play.waitFor(() -> Play.text(a, "不正解") != null);
		assertEquals(41, a.config.maxTumeLevel);
	}
}
