/*
 * Drives the title's side menu through the private toConfig button and the MenuSliding menu, both
 * reached by reflection. It checks what each item does: opening KihuLoadActivity and
 * ConfigActivity for a result, downloading the problem lists, and asking before exit on back.
 * Settings saved in ConfigActivity are handed back with receiveResult and checked on a new game,
 * then again after a restart to show they were stored. Download failure is caused by pointing
 * cytatia.server at a closed port.
 */
package jp.cytatia;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
	CytaTia a;
	/**
	 * The side menu of the current activity; start sets it, and it goes stale after any later
	 * Play.start.
	 */
	MenuSliding.SlideMenu m;

	/**
	 * Must run before any helper that uses a or m; mounted storage is what gives the menu its
	 * third item.
	 */
	void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CytaTia.bUseKIFLoad = true; // a static: another test may have started the app unmounted
		a = Play.start();
		m = ((MenuSliding) f(a, CytaTia.class, "sliding")).menu;
	}

	/** A private field of o declared in c. */
	static Object f(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field x = c.getDeclaredField(name);
		x.setAccessible(true);
		return x.get(o);
	}

	void tapMenu() throws Exception {
		CytaTia.click_time = 0; // the user waits between taps
		((View) f(a, CytaTia.class, "toConfig")).performClick();
	}

	/**
	 * Clicks every menu child whose text equals label; with no match nothing is clicked and the
	 * menu is left open.
	 */
	void item(String label) throws Exception {
		tapMenu();
		for (int i = 0; i < m.getChildCount(); i++)
			if (((TextView) m.getChildAt(i)).getText().equals(label)) m.getChildAt(i).performClick();
		Play.idle();
	}

	void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Play.idle();
	}

	/**
	 * Collects matching views depth first, parent before children, so list indexes such as
	 * sp.get(1) or cb.get(7) follow the layout's order.
	 */
	static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	@Test
	public void menuToggleBackAndDisabledInGame() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // no storage: no 棋譜を開く
		// Without storage the menu has two items; the mounted start below gives three.
		assertEquals(2, ((MenuSliding) f(Play.start(), CytaTia.class, "sliding")).menu.getChildCount());
		start();
		assertEquals(3, m.getChildCount());
		tapMenu();
		assertTrue(m.isMenuShowing());
		tapMenu();
		assertFalse(m.isMenuShowing());
		tapMenu();
		// Back with the menu open closes the menu instead of leaving the activity.
		back();
		assertFalse(m.isMenuShowing());
		assertFalse(a.isFinishing());
		tapMenu();
		// During a game the menu closes and toggle cannot open it; back and the positive button
		// leave the game, after which tapping opens it again.
		GameDialog.startGame(a, 0, 0, 0);
		Play.idle();
		assertFalse(m.isMenuShowing());
		m.toggle();
		assertFalse(m.isMenuShowing());
		back();
		Play.click(BUTTON_POSITIVE);
		tapMenu();
		assertTrue(m.isMenuShowing());
	}

	@Test
	public void settingsAppliedAndKeptAndKifuOpen() throws Exception {
		start();
		item("棋譜を開く");
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(KihuLoadActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(CytaTia.ACTIVITY_KIHULOAD, r.requestCode);
		item("設定");
		r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CytaTia.ACTIVITY_CONFIG, r.requestCode);
		// The intent the main activity sent is replayed into a real ConfigActivity, so its own
		// views are changed and saved.
		Activity c = Robolectric.buildActivity(ConfigActivity.class, r.intent).setup().get();
		View root = c.getWindow().getDecorView();
		List<Spinner> sp = all(root, Spinner.class, new ArrayList<>());
		sp.get(0).setSelection(2); // 源兵衛清安
		sp.get(1).setSelection(3);
		List<CheckBox> cb = all(root, CheckBox.class, new ArrayList<>());
		cb.get(2).setChecked(true); // 画面を常に点灯する
		cb.get(7).setChecked(false);
		all(root, Button.class, new ArrayList<>()).stream().filter(b -> b.getText().equals("保存")).findFirst().get().performClick();
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// Hands the config result back to the main activity, as the system would on return.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		// The second pass runs on a newly started activity, so the same checks show the settings
		// were stored and not only held in memory.
		for (int i = 0; i < 2; i++) {
			GameDialog.startGame(a, 0, 0, 0); // the art shows on the board
			Play.idle();
			Play.draw(a);
			assertEquals(4, Play.get(a, "nkomatype"));
			assertEquals(3, Play.get(a, "nboardtype"));
			assertNotEquals(0, a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			assertFalse(a.config.twitter);
			a = Play.start(); // and after a restart
		}
	}

	@Test
	public void downloadRefreshesListsOrSaysItFailed() throws Exception {
		ServerStandIn.start();
		start();
		// A one-entry list is saved first so the failed download can be shown to leave it
		// untouched.
		ConfigDataJSON.writeText(a, TumeProblemJSON.LIST_PATH, "{\"length\":1,\"key\":[\"X0991231\"],\"date\":[\"991231\"],\"level\":[0]}");
		int port;
		// Binding port 0 and closing at once gives a port with no listener, so the download fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String url = System.getProperty("cytatia.server");
		System.setProperty("cytatia.server", "http://127.0.0.1:" + port);
		try {
			item("問題データのダウンロード");
			Play.waitFor(() -> "問題データのダウンロードに失敗しました".equals(Play.toast()));
		} finally {
			System.setProperty("cytatia.server", url);
		}
		assertEquals(1, TumeProblemJSON.getFromFile(a).length);
		item("問題データのダウンロード");
		Play.waitFor(() -> "問題データをダウンロードしました".equals(Play.toast()));
		String[] kind = {"tume", "kati"};
		for (int i = 0; i < 2; i++) {
			String f = new String(Files.readAllBytes(Paths.get("stubs/server/data/" + kind[i] + "/list.json")), "UTF-8");
			Object want = i == 0 ? TumeProblemJSON.fromJSON(f).key : KatikireProblemJSON.fromJSON(f).key;
			Object got = i == 0 ? TumeProblemJSON.getFromFile(a).key : KatikireProblemJSON.getFromFile(a).key;
			assertArrayEquals((String[]) want, (String[]) got);
		}
		// The list held in memory must match the saved one too.
		assertArrayEquals(TumeProblemJSON.getFromFile(a).key, a.tumelist.key);
	}

	@Test
	public void backAtTitleSavesAndAsksBeforeLeaving() throws Exception {
		start();
		back();
		assertEquals("終了しますか？", shadowOf(Play.dialog()).getMessage());
		// The config file is already written when back is pressed, before the dialog is answered.
		assertTrue(a.getFileStreamPath(ConfigDataJSON.CONFIG_PATH).exists());
		Play.click(BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		back();
		Play.click(BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		// With confirmEnd off and saved, a fresh start lets back finish at once with no dialog.
		a.config.confirmEnd = false;
		a.config.writeConfigFile(a);
		start();
		back();
		assertTrue(a.isFinishing());
	}
}
