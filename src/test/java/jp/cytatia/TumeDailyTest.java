package jp.cytatia;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.Spinner;
import java.net.ServerSocket;
import java.util.ArrayList;
import jp.cytatia.search.BannData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TumeDailyTest {
	static View dlg() {
		return Play.dialog().getWindow().getDecorView();
	}

	// title's 詰将棋 with no saved list: downloaded, or a message when the server is unreachable
	static CytaTia openList() throws Exception {
		String url = ServerStandIn.start();
		CytaTia a = Play.start();
		// A closed free port makes the first open fail with MSG_CONNECT, leaving no list file and
		// fetch.status at 0.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("cytatia.server", "http://127.0.0.1:" + s.getLocalPort());
		}
		Play.title(a, 2);
		Play.waitFor(() -> TumeShogiTask.MSG_CONNECT.equals(Play.toast()));
		assertNull(TumeProblemJSON.getFromFile(a));
		assertEquals(0, a.ken1view.fetch.status);
		System.setProperty("cytatia.server", url);
		Play.title(a, 2);
		Play.waitFor(() -> Play.dialog() instanceof TumeDialog2 && Play.dialog().isShowing());
		Play.text(dlg(), "デイリー").performClick();
		Play.text(dlg(), "入門").performClick();
		return a;
	}

	static Spinner spinner() {
		return SideMenuTest.all(dlg(), Spinner.class, new ArrayList<Spinner>()).get(0);
	}

	@Test
	public void listDownloadedSavedAndShownPerLevel() throws Exception {
		CytaTia a = openList();
		assertEquals(12, TumeProblemJSON.getFromFile(a).length);
		Spinner s = spinner();
		assertEquals(3, s.getCount());
		assertEquals("2026年12月10日", s.getItemAtPosition(0));
		assertEquals("2026年12月08日", s.getItemAtPosition(2));
		Play.click(BUTTON_NEGATIVE);
		// marks of solved problems; the saved list is used from then on
		a.ken1view.answer.setData("21261209", 2, null);
		Play.title(a, 2);
		Play.text(dlg(), "中級").performClick();
		assertEquals("2026年12月09日（済）", spinner().getItemAtPosition(1));
		assertEquals("2026年12月10日", spinner().getItemAtPosition(0));
	}

	@Test
	public void problemSolvedByTouchWithHintAndAnswerMode() throws Exception {
		CytaTia a = openList();
		Play.click(BUTTON_POSITIVE); // 入門 2026年12月10日: 玉21, 龍52, 金 in hand
		Play.waitFor(() -> "王手をかけてください".equals(Play.toast()));
		assertNotNull(Play.text(a, "実戦詰将棋(12月10日 入門)"));
		assertEquals("2-1261210", a.ken1view.fetch.qname);
		// The solver's one-move mate is tried directly on the board and undone, so the shown
		// position is unchanged.
		int te = a.ken1view.search.TumeSolve(1, 1);
		a.ken1view.bann.Susumeru(1, te);
		assertTrue(a.ken1view.bann.IsTumi(-1));
		a.ken1view.bann.Modosu();
		// A move that gives no check is refused with a toast and not recorded.
		Play.move(a, 52, 53);
		assertEquals("王手になっていません", Play.toast());
		assertEquals(0, a.ken1view.kihu.nowtesuu);
		Play.grid(a, "ヒント");
		Play.waitHuman(a);
		// The hint arrow shows the same move the solver found.
		assertEquals(te, Play.get(a, "arrow_te"));
		// a check that does not mate: COM takes the 龍
		Play.move(a, 52, 22);
		Play.waitHuman(a);
		// -14 on square 22 is 後手's 玉, which has taken the 龍.
		assertEquals(-14, a.ken1view.bann.bann[22]);
		assertEquals("もう詰まないようです", Play.toast()); // config.notTumiDisplay
		Play.grid(a, "待った");
		Play.move(a, BannData.OXY(te), BannData.NXY(te));
		assertNotNull(Play.text(a, "正解！詰みました"));
		// Solving stores MARK_CLEAR for the problem's qname in the answer file.
		assertEquals(AnswerDataJSON.MARK_CLEAR, AnswerDataJSON.loadFile(a).getData("2-1261210"));
		Play.result(a, ResultLayout.INPUT_TOP01); // 別の問題
		assertTrue(Play.dialog() instanceof TumeDialog2);
		Play.click(BUTTON_NEGATIVE);
		// 解答モード starts from move 0 with the answer move shown as an arrow; 次へ then plays it as
		// move 1.
		Play.result(a, ResultLayout.INPUT_BOTTOM01); // 解答モード
		Play.waitFor(() -> a.ken1view.fetch.status == 1 && a.grid.answerTe != 0);
		assertEquals(0, a.ken1view.kihu.nowtesuu);
		assertEquals(te, a.grid.answerTe);
		assertEquals(te, Play.get(a, "arrow_te"));
		Play.grid(a, "次へ");
		Play.waitFor(() -> "本局面で詰みです。".equals(Play.toast()));
		assertEquals(te, a.ken1view.kihu.kihu[1]);
	}
}
