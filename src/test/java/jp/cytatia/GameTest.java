package jp.cytatia;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import java.util.*;
import jp.cytatia.search.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	// top 玉11 飛51; bottom 金23 角43 金58 玉59: a drop on 12 mates
	static final int[] MATE = {11, -14, 51, -6, 23, 13, 43, 5, 58, 13, 59, 14};

	// a game from a position the way GameDialog.startGame sets one up; hand = bottom side's pieces in hand
	static void game(CytaTia a, int teban, int p0, int p1, int[] hand, int... pieces) {
		// Cells are indexed by square xy (x*10+y). m counts the bottom side's hand by kind, so {1,
		// 13} means one 歩 and one 金. The top side's hand stays empty.
		int[] b = new int[128], m = new int[16];
		for (int i = 0; i < pieces.length; i += 2) b[pieces[i]] = pieces[i + 1];
		for (int k : hand) m[k]++;
		a.ken1view.bann.copyBoard(b, m, new int[16]);
		KihuList k = a.ken1view.kihu;
		k.Reset();
		k.init_teban = k.teban = teban;
		// isrev 1 puts 先手 at the bottom. ReplayTest sees -1 when the human 後手 sits there.
		k.isrev = 1;
		k.player[0] = p0;
		k.player[1] = p1;
		// A null record makes the game go on from the position just copied. idle runs the work it
		// posts before the test touches the board.
		a.ken1view.resumeGame(null);
		Play.idle();
	}

	// resumeGame with a record from the start position: the human first, COM level com
	static void resume(CytaTia a, int com, int... moves) {
		ResumeJSON r = new ResumeJSON();
		// Slot 0 is left empty because moves are kept from index 1. That way nowtesuu equals
		// moves.length, the same layout assertLegal walks.
		r.kihu = new int[moves.length + 1];
		System.arraycopy(moves, 0, r.kihu, 1, moves.length);
		r.nowtesuu = moves.length;
		r.player = new int[] {0, com};
		r.init_teban = r.isrev = 1;
		a.ken1view.resumeGame(r);
	}

	// the GameDialog's spinners: 先手, 後手, 手合割
	static List<Spinner> spinners(View v, List<Spinner> out) {
		if (v instanceof Spinner) out.add((Spinner) v);
		// Depth first, so spinners come in layout order: index 0 is 先手 and index 1 is 後手.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) spinners(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	@Test
	public void comGameFromTitle() throws Exception {
		CytaTia a = Play.start();
		// COM's first move must come from the opening book checked at the end, so the book has to
		// be loaded first.
		Play.waitFor(() -> !a.ken1view.jhash_wait);
		Play.title(a, 0);
		// 先手 COM (LV0): 後手 turns 人間, sits at the bottom, and COM moves at once
		List<Spinner> s = spinners(Play.dialog().getWindow().getDecorView(), new ArrayList<Spinner>());
		s.get(0).setSelection(2);
		Play.idle();
		assertEquals(KihuList.NAME_PLAYER_MAN, s.get(1).getSelectedItem());
		Play.click(BUTTON_POSITIVE);
		KihuList k = a.ken1view.kihu;
		assertEquals(-1, k.init_teban);
		Play.waitHuman(a);
		assertEquals(1, k.nowtesuu);
		Play.touch(a, Play.square(a, 77)); // picked: movable squares shown
		// movable is indexed by square. 76 is the step ahead of the 歩 on 77.
		assertTrue(((boolean[]) Play.get(a, "movable"))[76]);
		Play.touch(a, Play.square(a, 76));
		Play.waitHuman(a);
		// The count is 3: COM, then the human, then COM again.
		assertEquals(3, k.nowtesuu);
		assertLegal(k);
		assertNotNull(Play.text(a, "003 ▲" + k.kihuKI2[3]));
		assertNotNull(Play.text(a, "対局(LV0)"));
		// Going back one move shows the position before move 3. Its book key, with the side to
		// move -1, must map to the move COM played.
		k.Prev(); // COM took the opening book's move
		assertEquals(a.ken1view.jhash.get(ComSearchTaskDeflate.bookKey(a.ken1view.bann, -1)), "" + k.kihu[3]);
	}

	@Test
	public void mateEndsGameWithResultPanel() throws Exception {
		CytaTia a = Play.start();
		// Hand index 0 drops the 歩 and index 4 drops the 金. Only the 金 drop on 12 mates.
		game(a, 1, 0, 1, new int[] {1, 13}, MATE);
		// rules on the way: no pawn-drop mate, no move into check (red arrow from the checker)
		Play.move(a, 0, 12);
		assertEquals("打ち歩詰めは禁じ手です", Play.toast());
		Play.move(a, 58, 48);
		assertEquals("玉が取られます", Play.toast());
		// arrow_te is from*128+to: 51*128+59 = 6587, the 飛 on 51 giving check to the 玉 on 59.
		assertEquals(51 * 128 + 59, Play.get(a, "arrow_te"));
		// Both refused moves leave the record empty.
		assertEquals(0, a.ken1view.kihu.nowtesuu);
		Play.move(a, 4, 12);
		assertNotNull(Play.text(a, "あなたの勝ちです"));
		Play.result(a, ResultLayout.INPUT_TOP02); // 待った
		// 待った takes back the mating move. COM never moved, so the count drops to 0.
		assertEquals(0, a.ken1view.kihu.nowtesuu);
		Play.move(a, 4, 12);
		Play.result(a, ResultLayout.INPUT_TOP01); // 再対局
		assertTrue(Play.dialog() instanceof GameDialog);
		Play.click(BUTTON_NEGATIVE);
		Play.result(a, ResultLayout.INPUT_TOP03); // 終了
		assertTrue(a.button_menu[0].isShown());
		// COM mates: 飛 down the 5th file to the 9th rank
		game(a, -1, 0, 1, new int[0], 91, -14, 51, -6, 18, 1, 28, 1, 19, 14);
		Play.waitHuman(a);
		assertNotNull(Play.text(a, "あなたの負けです"));
		Play.result(a, ResultLayout.INPUT_BOTTOM01); // 棋譜再生
		// Status 7 is replay mode, as ReplayTest's start asserts after 再生モード.
		assertEquals(7, a.ken1view.fetch.status);
	}

	@Test
	public void promotionAndRepetitionRules() throws Exception {
		CytaTia a = Play.start();
		game(a, 1, 0, 1, new int[0], 91, -14, 42, 1, 34, 4, 59, 14);
		// A 歩 reaching the last rank has no further move, so it promotes without asking.
		Play.move(a, 42, 41); // forced: no question
		assertEquals(7, a.ken1view.bann.bann[41]);
		Play.waitHuman(a);
		Play.move(a, 34, 33);
		assertEquals("成りますか？", shadowOf(Play.dialog()).getMessage());
		Play.click(BUTTON_POSITIVE);
		// Here a promoted piece is kind + 6: 歩 1 → 7, 銀 4 → 10.
		assertEquals(10, a.ken1view.bann.bann[33]);
		// the 4th repetition is refused
		int[] mv = new int[12];
		// These are three rounds of a four-move cycle. Each move is from*128+to, for example
		// 69*128+68 = 8900. Playing 69→68 once more would bring a position up for the 4th time.
		for (int i = 0; i < 12; i++) mv[i] = new int[] {69 * 128 + 68, 41 * 128 + 42, 68 * 128 + 69, 42 * 128 + 41}[i % 4];
		resume(a, 1, mv);
		Play.move(a, 69, 68);
		assertTrue(Play.toast().startsWith("千日手です"));
		// The refused move leaves the record at 12.
		assertEquals(12, a.ken1view.kihu.nowtesuu);
	}

	@Test
	public void twoPlayers() throws Exception {
		CytaTia a = Play.start();
		a.config.nariTaisen = true;
		Play.title(a, 0);
		// Selecting 0 on 後手 makes both sides human.
		spinners(Play.dialog().getWindow().getDecorView(), new ArrayList<Spinner>()).get(1).setSelection(0);
		Play.click(BUTTON_POSITIVE);
		assertNotNull(Play.text(a, "オフライン対戦"));
		int[] m = {77, 76, 33, 34, 17, 16, 22, 88};
		// After 7-6 opens the diagonal, the top's 角 takes on 88, inside its promotion zone.
		// Promoted it is -(5 + 6) = -11.
		for (int i = 0; i < m.length; i += 2) Play.move(a, m[i], m[i + 1]);
		// the top player's promotion: the rotated panel (はい on the second button)
		assertNotNull(Play.text(a, "成りますか？"));
		Play.text(a, "はい").performClick();
		assertEquals(-11, a.ken1view.bann.bann[88]);
		// With p1 = 0 both sides are human, so the panel names the winner as 先手 instead of あなた.
		game(a, 1, 0, 0, new int[] {13}, MATE);
		Play.move(a, 4, 12);
		assertNotNull(Play.text(a, "先手の勝ちです"));
		Play.result(a, ResultLayout.INPUT_TOP01);
		assertTrue(Play.dialog() instanceof TaisenDialog);
		Play.click(BUTTON_POSITIVE);
		assertTrue(a.ken1view.fetch.taisenflag);
		assertEquals(-14, a.ken1view.bann.bann[51]);
	}

	@Test
	public void interruptedGameResumes() throws Exception {
		ActivityController<CytaTia> c = Robolectric.buildActivity(CytaTia.class).setup();
		// Cloned so the moves stay as they were when the activity is torn down.
		int[] rec = newGame(c.get()).ken1view.kihu.kihu.clone();
		c.pause().stop().destroy();
		CytaTia a = Play.start();
		assertTrue(a.button_menu[1].isShown()); // 中断局から再開
		Play.title(a, 1);
		// The count is 2: the human's 7-6 and COM's reply.
		assertEquals(2, a.ken1view.kihu.nowtesuu);
		assertEquals(rec[2], a.ken1view.kihu.kihu[2]);
		assertEquals(1, a.ken1view.fetch.status);
	}

	@Test
	public void restoreGoesOn() throws Exception {
		ActivityController<CytaTia> c = Robolectric.buildActivity(CytaTia.class).setup();
		int te = newGame(c.get()).ken1view.kihu.kihu[2];
		CytaTia a = c.recreate().get();
		assertEquals(te, a.ken1view.kihu.kihu[2]);
		assertEquals("あなたの手番です", Play.toast());
		Play.move(a, 27, 26);
		Play.waitHuman(a);
		assertEquals(4, a.ken1view.kihu.nowtesuu);
		String kif = a.ken1view.kihu.getKIFString(3);
		// tsume, set up as TumeShogiTask does
		game(a, 1, 0, 1, new int[] {13}, MATE);
		a.ken1view.fetch.qname = "X1261210";
		a.ken1view.startTumeShogi();
		a = c.recreate().get();
		assertNotNull(Play.text(a, "実戦詰将棋(12月10日 中級)"));
		Play.move(a, 4, 12);
		assertNotNull(Play.text(a, "正解！詰みました"));
		// kachikire, as KatikireShogiTask does
		a.ken1view.fetch.qname = "31261210";
		a.ken1view.startKatikireShogi(kif, 1);
		a = c.recreate().get();
		assertNotNull(Play.text(a, "勝ち切れ将棋(12月10日 LV0)"));
		assertEquals(1, a.ken1view.bann.bann[76]);
		assertEquals(1, a.ken1view.bann.bann[27]);
		assertEquals(1, a.ken1view.fetch.status);
	}

	@Test
	public void menusAndBack() throws Exception {
		CytaTia a = newGame(Play.start());
		Play.grid(a, "COM指示"); // config.under_menu: the buttons under the board; the human plays COM's move
		Play.move(a, 33, 34);
		assertEquals("あなたの手番です", Play.toast());
		assertEquals(-1, a.ken1view.bann.bann[34]);
		Play.grid(a, "待った");
		assertEquals(0, a.ken1view.kihu.nowtesuu);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("終了確認", shadowOf(Play.dialog()).getTitle());
		Play.click(BUTTON_POSITIVE);
		assertTrue(a.button_menu[0].isShown());
		// the options menu
		a.config.under_menu = false;
		newGame(a);
		Menu m = new RoboMenu(a);
		assertTrue(a.onPrepareOptionsMenu(m));
		assertEquals("待った COM指示 再生モード", m.getItem(0).getTitle() + " " + m.getItem(1).getTitle() + " " + m.getItem(2).getTitle());
		a.onOptionsItemSelected(m.getItem(1));
		Play.move(a, 33, 34);
		assertEquals(2, a.ken1view.kihu.nowtesuu);
		a.onOptionsItemSelected(m.getItem(0));
		assertEquals(0, a.ken1view.kihu.nowtesuu);
		a.onOptionsItemSelected(m.getItem(2));
		Play.click(BUTTON_POSITIVE);
		assertEquals(7, a.ken1view.fetch.status);
		// leaving while COM (LV5, out of book: 2 s or more) thinks stops its search; its move never lands
		resume(a, 6, 19 * 128 + 18);
		// Lets the search get going before the test leaves.
		Thread.sleep(200);
		long t = System.currentTimeMillis();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Play.click(BUTTON_POSITIVE);
		Play.waitFor(() -> a.ken1view.comtask.getStatus() == AsyncTask.Status.FINISHED);
		// The search would take 2 s or more, so finishing within 1 s means it was stopped.
		assertTrue(System.currentTimeMillis() - t < 1000);
		// Only the resumed move is in the record: COM's move never landed.
		assertEquals(1, a.ken1view.kihu.nowtesuu);
	}

	// 対局 → GameDialog → 開始, a move by touch, and a COM move from the title's game
	static CytaTia newGame(CytaTia a) throws Exception {
		Play.title(a, 0);
		Play.click(BUTTON_POSITIVE);
		Play.move(a, 77, 76);
		Play.waitHuman(a);
		return a;
	}

	// the record replays from its start as fully legal moves
	static void assertLegal(KihuList k) {
		BannData b = new BannData();
		b.copyBoard(k.init_bann, k.init_motidata[0], k.init_motidata[1]);
		// Sides alternate from init_teban. Each move must be legal for side t before it is played.
		for (int i = 1, t = k.init_teban; i <= k.nowtesuu; i++, t = -t) {
			assertTrue(b.IsEnable(t, k.kihu[i], true));
			b.Susumeru(t, k.kihu[i]);
		}
	}
}
