/*
 * Tests past problems in TumeDialog2 and KatikireDialog2 together with coin accounting. A first
 * challenge costs one coin, a solved level is marked, and the banner after a solve starts the
 * first unsolved problem. With no coins a panel is shown, and a reward video adds coins. tume
 * opens the 詰将棋 dialog on tab 3. start picks the problem and level and presses 開始, and solve plays
 * the engine's mate until the game ends.
 */
package jp.cytatia;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.*;
import jp.cytatia.ad.RewardVideo;
import net.technologichron.manacalc.NumberPickerDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OldProblemTest {
	CytaTia a;

	/** The title's 詰将棋 (list from the stand-in), 過去問 tab (the tab is a static). */
	TumeDialog2 tume() throws Exception {
		Play.title(a, 2);
		Play.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TumeDialog2);
		TumeDialog2 d = (TumeDialog2) ShadowDialog.getLatestDialog();
		tab(d, TumeDialog2.class, 3);
		return d;
	}

	/** Taps the dialog's mode tab with that id. */
	static void tab(Object d, Class<?> c, int id) throws Exception {
		((RadioGroup) Play.get(d, c, "radioMode")).findViewById(id).performClick();
	}

	/** 開始 of past problem number id at level (0 入門). */
	void start(TumeDialog2 d, int id, int level) throws Exception {
		((NumberPickerDate) Play.get(d, TumeDialog2.class, "numpickerDate")).setValue(id);
		((RadioButton[]) Play.get(d, TumeDialog2.class, "levelButton"))[level].setChecked(true);
		d.getButton(BUTTON_POSITIVE).performClick();
		Play.idle();
	}

	/** The human plays the engine's mate until the problem is over. */
	void solve() throws Exception {
		// Waits for the human's turn before the first move.
		Play.waitFor(() -> a.ken1view.fetch.status == 1);
		for (int i = 0; a.gameStatus != CytaTia.GAME_END; i++) {
			// Caps the mate at 12 moves so a wrong line fails instead of looping.
			assertTrue(i < 12);
			int te = a.ken1view.search.TumeSolve(1, 11);
			// The move packs from*128+to in the low bits. For example, 77*128+76 = 9932 gives from
			// 77 and to 76.
			Play.move(a, te / 128 & 127, te & 127);
			// Status 3 is the promotion prompt, answered by the 0x8000 flag.
			if (a.ken1view.fetch.status == 3) Play.click(te >= 0x8000 ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
			Play.waitHuman(a);
		}
	}

	View button(int i) throws Exception {
		return ((View[]) Play.get(a.layout_result, ResultLayout.class, "button_menu"))[i];
	}

	@Test
	public void pastProblemCostsOneCoinAndSolveIsMarked() throws Exception {
		ServerStandIn.start();
		a = Play.start();
		start(tume(), 5, 0); // not shipped
		Play.waitFor(() -> "問題の読み込み処理に失敗しました".equals(Play.toast()));
		// A problem that fails to load costs nothing, so the starting 10 coins remain.
		assertEquals(10, a.coin.getCoinNum());
		start(tume(), 1, 1);
		Play.waitFor(() -> a.ken1view.fetch.status == 1);
		assertNotNull(Play.text(a, "実戦詰将棋(2013年01月02日"));
		solve();
		// The first challenge of problem 1 at level 1 costs one coin, from 10 to 9.
		assertEquals(9, a.coin.getCoinNum());
		assertEquals(2, AnswerDataJSON.loadFile(a).getStateValueOld(1, 1));
		Play.result(a, ResultLayout.INPUT_TOP01); // 別の問題
		TumeDialog2 d = (TumeDialog2) ShadowDialog.getLatestDialog();
		RadioButton[] lv = (RadioButton[]) Play.get(d, TumeDialog2.class, "levelButton");
		assertEquals("初級（済）", lv[1].getText().toString());
		// An unsolved level is padded with full-width spaces to the width of a label carrying （済）.
		assertEquals("入門　　　", lv[0].getText().toString());
		assertNotNull(Play.text(d.getWindow().getDecorView(), "×9"));
		// The same problem and level again is not a first challenge, so the count stays at 9.
		start(d, 1, 1); // not the first challenge: free
		Play.waitFor(() -> a.ken1view.fetch.status == 1);
		assertEquals(9, a.coin.getCoinNum());
	}

	@Test
	public void bannerAfterSolvedTsumeStartsFirstUnsolved() throws Exception {
		ServerStandIn.start();
		a = Play.start();
		start(tume(), 2, 0);
		solve();
		// Drawing sets the banner's bounds, which the touch needs.
		Play.draw(a);
		Rect r = ((NinePatchDrawable[]) Play.get(a, "grabanner"))[0].getBounds();
		Play.touch(a, new Point(r.centerX(), r.centerY()));
		Play.waitFor(() -> a.ken1view.fetch.status == 1);
		assertEquals("OLDT0_0000", a.ken1view.fetch.qname);
		// Two challenges were charged, the solved one and OLDT0_0000, taking 10 coins to 8.
		assertEquals(8, a.coin.getCoinNum());
	}

	@Test
	public void noCoinShowsLackOfCoinPanel() throws Exception {
		ServerStandIn.start();
		a = Play.start();
		a.coin.setType(CoinManager.TYPE_TUME);
		// Ten decrements take the 詰将棋 coins from 10 to 0.
		for (int i = 0; i < 10; i++) a.coin.decCoin();
		// Makes the next ad load fail, so the panel reports no video and disables its watch
		// button.
		RewardVideo.failNextLoad(RewardVideo.ERROR_NO_AD);
		start(tume(), 1, 0);
		assertNotNull(Play.text(a, "プレイ用のコインがありません"));
		assertNotNull(Play.text(a, "現在視聴できる動画がありません"));
		assertFalse(button(ResultLayout.INPUT_TOP02).isEnabled()); // 動画を視聴
		TumeDialog2 d = (TumeDialog2) ShadowDialog.getLatestDialog();
		((View) Play.get(a.layout_result, ResultLayout.class, "button_close")).performClick();
		Play.idle();
		// Closing the panel shows the dialog again as a new instance.
		assertNotSame(d, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, a.coin.getCoinNum());
		// a challenge given up after the panel: 解答モード is not the panel's 動画を視聴
		TumeChallengeTest.open(a, 1);
		TumeChallengeTest.begin(a);
		Play.grid(a, "ギブアップ");
		Play.result(a, ResultLayout.INPUT_TOP02); // 解答モード
		// 解答モード sets ansflag without touching the empty coin count.
		assertTrue(a.ken1view.fetch.ansflag);
		assertEquals(0, a.coin.getCoinNum());
	}

	@Test
	public void rewardVideoAddsCoins() throws Exception {
		ServerStandIn.start();
		a = Play.start();
		a.coin.setType(CoinManager.TYPE_KATIKIRE);
		// One decrement leaves 9 coins, which is under 10, so the reward button is shown.
		a.coin.decCoin();
		Play.title(a, 3);
		Play.waitFor(() -> ShadowDialog.getLatestDialog() instanceof KatikireDialog2);
		KatikireDialog2 d = (KatikireDialog2) ShadowDialog.getLatestDialog();
		tab(d, KatikireDialog2.class, 2); // 過去問
		((View) Play.get(d, KatikireDialog2.class, "rewardButton")).performClick(); // shown under 10 coins
		Play.idle();
		assertNotNull(Play.text(a, "動画を視聴してプレイ用コインを獲得しますか？"));
		Play.result(a, ResultLayout.INPUT_TOP02); // 動画を視聴
		assertNotNull(Play.text(a, "コインを獲得しました！"));
		// Watching adds ten coins, from 9 to 19.
		assertEquals(19, a.coin.getCoinNum());
		Play.result(a, ResultLayout.INPUT_TOP01); // OK
		// The dialog is fetched again because the panel's OK may have shown a new one.
		d = (KatikireDialog2) ShadowDialog.getLatestDialog();
		assertNotNull(Play.text(d.getWindow().getDecorView(), "×19"));
		d.getButton(BUTTON_POSITIVE).performClick(); // past problem 1 costs a gold coin
		Play.waitFor(() -> a.ken1view.fetch.status == 1);
		assertNotNull(Play.text(a, "勝ち切れ将棋(2013年01月02日"));
		// Past problem 1 costs one coin, from 19 to 18.
		assertEquals(18, a.coin.getCoinNum());
	}
}
