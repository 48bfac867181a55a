/*
 * Robolectric tests of KatikireDialog2's daily tab: the problem list is downloaded, cached and
 * shown with solved marks, a problem is played against the engine until the human wins and the win
 * is recorded, and a problem's board page is opened. Each test calls ServerStandIn.start before
 * Play.start so the app's server requests reach it. open is the shared entry, and spinner drives
 * the level and date choices the way a user would.
 */
package jp.cytatia;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.*;
import java.net.ServerSocket;
import jp.cytatia.search.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KatikireTest {
	/** The title's 勝ち切れ将棋, デイリー tab (the tab is a static another test may have left on 過去問). */
	static KatikireDialog2 open(CytaTia a) throws Exception {
		Play.title(a, 3);
		Play.waitFor(() -> ShadowDialog.getLatestDialog() instanceof KatikireDialog2);
		KatikireDialog2 d = (KatikireDialog2) ShadowDialog.getLatestDialog();
		OldProblemTest.tab(d, KatikireDialog2.class, 1);
		return d;
	}

	static Spinner spinner(KatikireDialog2 d, String name, int pos) throws Exception {
		Spinner s = (Spinner) Play.get(d, KatikireDialog2.class, name);
		s.setSelection(pos);
		// Calling the listener directly makes the dialog rebuild its lists before the next
		// assertion runs. A spinner with no listener only changes its selection.
		if (s.getOnItemSelectedListener() != null) s.getOnItemSelectedListener().onItemSelected(s, null, pos, pos);
		return s;
	}

	@Test
	public void listDownloadedSavedAndShownWithMarks() throws Exception {
		String url = ServerStandIn.start();
		CytaTia a = Play.start();
		// The socket is closed when the block ends, so the property points at a local port with
		// nothing listening and the first download fails to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("cytatia.server", "http://127.0.0.1:" + s.getLocalPort());
		}
		Play.title(a, 3);
		Play.waitFor(() -> String.valueOf(Play.toast()).startsWith("サーバーに接続できませんでした"));
		// A failed download leaves no cached list.
		assertNull(KatikireProblemJSON.getFromFile(a));
		System.setProperty("cytatia.server", url);
		a.ken1view.k_answer.setData("31261209", 2, null, 1); // won at レベル０
		KatikireDialog2 d = open(a);
		assertEquals(3, KatikireProblemJSON.getFromFile(a).length);
		// Position 6 is レベル５. At this level the 09 date carries no mark, because the recorded win
		// belongs to the level at position 1.
		assertEquals("レベル５", spinner(d, "spinner_level", 6).getItemAtPosition(6));
		Spinner date = spinner(d, "spinner_date", 0);
		assertEquals("2026年12月09日", date.getItemAtPosition(1));
		spinner(d, "spinner_level", 1);
		// Dates run newest first, 10, 09, 08. This matches the three problems that were saved.
		assertEquals("2026年12月10日", date.getItemAtPosition(0));
		assertEquals("2026年12月09日（済）", date.getItemAtPosition(1));
		assertEquals(3, date.getCount());
	}

	@Test
	public void problemWonAgainstComIsRecorded() throws Exception {
		ServerStandIn.start();
		CytaTia a = Play.start();
		KatikireDialog2 d = open(a);
		spinner(d, "spinner_level", 0); // 覚えたて
		spinner(d, "spinner_date", 0);
		d.getButton(BUTTON_POSITIVE).performClick();
		Play.waitFor(() -> a.ken1view.fetch.status == 1);
		assertEquals("この局面から勝ち切ってください", Play.toast());
		assertNotNull(Play.text(a, "勝ち切れ将棋(12月10日 覚えたて)"));
		KihuList k = a.ken1view.kihu;
		assertEquals(-1, k.player[1]);
		assertEquals(1, k.teban);
		Search s = a.ken1view.search;
		// Each turn tries a mate search at depth 7 and falls back to Think when it finds nothing.
		// The loop is capped at 40 turns so a game that never ends fails instead of hanging.
		for (int i = 0; a.gameStatus != CytaTia.GAME_END; i++) {
			assertTrue(i < 40);
			int te = s.TumeSolve(1, 7);
			if (te == 0) te = s.Think(1, 2);
			Play.move(a, BannData.OXY(te), BannData.NXY(te));
			// Status 3 is the promotion prompt. A move value at or above 0x8000 answers it with
			// the positive button.
			if (a.ken1view.fetch.status == 3) Play.click(te >= 0x8000 ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
			Play.waitHuman(a);
		}
		assertNotNull(Play.text(a, "あなたの勝ちです"));
		KatikireAnswerDataJSON r = KatikireAnswerDataJSON.loadFile(a);
		// The win is stored under the date key 31261210 for entry -1, while entry 1 stays empty.
		assertEquals("（済）", r.getData("31261210", -1));
		assertEquals("", r.getData("31261210", 1));
		Play.result(a, ResultLayout.INPUT_BOTTOM03); // 掲示板
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/bbs/?key=KATI31261210"));
		Play.result(a, ResultLayout.INPUT_TOP01); // 別の問題
		// 別の問題 shows a fresh dialog instance rather than the old one.
		assertNotSame(d, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog() instanceof KatikireDialog2);
	}

	@Test
	public void bbsOpensBoardOfTheProblem() throws Exception {
		ServerStandIn.start();
		CytaTia a = Play.start();
		KatikireDialog2 d = open(a);
		// Position 2 is the oldest date, 31261208, which gives the board key KATI31261208.
		spinner(d, "spinner_date", 2);
		d.getButton(BUTTON_NEGATIVE).performClick();
		Play.idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString(), i.getDataString().endsWith("/bbs/?key=KATI31261208"));
	}
}
