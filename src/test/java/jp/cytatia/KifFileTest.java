/*
 * Tests saving a two-player game as a Shift_JIS KIF file in the app's external files directory and
 * loading it back. They also cover refused names, overwrite confirmation, the file-count limit,
 * and content that is not KIF. save plays the given moves, enters 再生モード and presses 保存, which
 * leaves ResultLayout showing a name field. Each test then edits that field and presses
 * INPUT_TOP01. The fields a and dir are set by save, or directly by the test, and are read by the
 * other helpers.
 */
package jp.cytatia;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KifFileTest {
	/**
	 * The app under test; set by save or by the test itself.
	 */
	CytaTia a;
	/**
	 * The external files directory that saves go to.
	 */
	File dir;

	/** A two-player game with these moves, then 再生モード and 保存. */
	void save(int... m) throws Exception {
		// Storage must report mounted before the app starts, or KIF saving and loading are
		// unavailable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CytaTia.bUseKIFLoad = true; // a static: another test may have started the app unmounted
		a = Play.start();
		dir = a.getExternalFilesDir(null);
		GameDialog.startGame(a, 0, 0, 0);
		Play.idle();
		// m holds from,to pairs. A from below 11 is a hand index that Play.move maps to a piece
		// kind.
		for (int i = 0; i < m.length; i += 2) {
			Play.move(a, m[i], m[i + 1]);
			// Status 3 is the promotion prompt; button_nari[0] is the choice that yields ２二角成 in
			// the saved file.
			if (a.ken1view.fetch.status == 3) ((View[]) Play.get(a.layout_result, ResultLayout.class, "button_nari"))[0].performClick();
		}
		Play.grid(a, "再生モード");
		Play.click(BUTTON_POSITIVE);
		Play.grid(a, "保存");
	}

	EditText name() throws Exception {
		return (EditText) Play.get(a.layout_result, ResultLayout.class, "editText");
	}

	String panel() throws Exception {
		return ((TextView) Play.get(a.layout_result, ResultLayout.class, "resultText")).getText().toString();
	}

	String read(String f) throws Exception {
		return new String(Files.readAllBytes(new File(dir, f).toPath()), "Shift_JIS");
	}

	/** KihuLoadActivity's list. */
	ListView list(Activity act) {
		// Relies on the activity's layout: the list is the second child of the content view's
		// first child.
		return (ListView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void saveThenOpenGivesSameMoves() throws Exception {
		save(77, 76, 33, 34, 88, 22, 31, 22, 5, 55);
		// Copies the first seven KI2 entries before saving, so they can be compared with the same
		// slice after loading.
		String[] ki2 = java.util.Arrays.copyOf(a.ken1view.kihu.kihuKI2, 7);
		// The suggested name is eight digits, an underscore and six digits.
		assertTrue(name().getText().toString().matches("\\d{8}_\\d{6}"));
		name().setText("game");
		Play.result(a, ResultLayout.INPUT_TOP01);
		assertTrue(Play.toast().startsWith("保存しました"));
		assertTrue(read("game.kif").contains("手合割：平手\n先手：人間\n後手：人間\n"));
		assertTrue(read("game.kif").contains("   3 ２二角成(88)\n   4 同　銀(31)\n   5 ５五角打\n"));
		Play.grid(a, "戻る");
		Play.click(BUTTON_POSITIVE);
		// Clearing click_time gets past the click guard.
		CytaTia.click_time = 0;
		((View) Play.get(a, CytaTia.class, "toConfig")).performClick();
		LinearLayout menu = ((MenuSliding) Play.get(a, CytaTia.class, "sliding")).menu;
		for (int i = 0; i < menu.getChildCount(); i++)
			if ("棋譜を開く".equals(((TextView) menu.getChildAt(i)).getText().toString())) menu.getChildAt(i).performClick();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CytaTia.ACTIVITY_KIHULOAD, r.requestCode);
		KihuLoadActivity load = Robolectric.buildActivity(KihuLoadActivity.class, r.intent).setup().get();
		ListView l = list(load);
		assertEquals("game.kif", l.getItemAtPosition(0));
		l.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(load).getResultCode());
		// Robolectric does not deliver results between activities, so the load activity's result
		// intent is handed back by hand.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(load).getResultIntent());
		Play.idle();
		assertEquals("棋譜の読み込みが完了しました", Play.toast());
		// Status 7 is the replay state that 再生モード also enters, and maxtesuu 5 matches the five
		// moves saved.
		assertEquals(7, a.ken1view.fetch.status);
		assertEquals(5, a.ken1view.kihu.maxtesuu);
		assertArrayEquals(ki2, java.util.Arrays.copyOf(a.ken1view.kihu.kihuKI2, 7));
	}

	@Test
	public void badNamesAreRefused() throws Exception {
		// An empty game is enough to reach the name field.
		save();
		name().setText("");
		Play.result(a, ResultLayout.INPUT_TOP01);
		assertEquals("ファイル名を入力してください。", Play.toast());
		// Each of the nine reserved characters is tried after an a, so the name is never empty.
		for (char c : "\\/:*?\"<>|".toCharArray()) {
			name().setText("a" + c);
			Play.result(a, ResultLayout.INPUT_TOP01);
			assertEquals("使用できない記号があります", Play.toast());
		}
		assertEquals(View.VISIBLE, a.layout_result.getVisibility());
		// After every refusal the panel stays open and nothing has been written.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void existingNameIsOverwrittenAfterConfirmation() throws Exception {
		save();
		// A one-byte file shows whether the first press changed it.
		Files.write(new File(dir, "x.kif").toPath(), new byte[] {1});
		name().setText("x");
		Play.result(a, ResultLayout.INPUT_TOP01);
		assertEquals("同名のファイルが存在します。\n上書きしますか？", panel());
		// The first press only asks for confirmation and leaves the file as it was. The second
		// press overwrites it.
		assertEquals(1, read("x.kif").length());
		Play.result(a, ResultLayout.INPUT_TOP01);
		assertTrue(read("x.kif").startsWith("手合割：平手"));
	}

	@Test
	public void overLimitDeletesThenSaves() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The directory is filled to MAX_FILE_NUM empty files before the app starts. They are
		// named 100.kif upward, so the list opens with 100.kif.
		for (int i = 0; i < KIFFileIO.MAX_FILE_NUM; i++) Files.write(new File(dir, 100 + i + ".kif").toPath(), new byte[0]);
		save();
		assertTrue(panel().startsWith("ファイル数の上限を超えています"));
		// The limit panel's button opens KihuLoadActivity for deleting files.
		Play.result(a, ResultLayout.INPUT_TOP01);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		KihuLoadActivity del = Robolectric.buildActivity(KihuLoadActivity.class, r.intent).setup().get();
		list(del).performItemClick(null, 0, 0);
		Play.click(BUTTON_POSITIVE);
		assertEquals(KIFFileIO.MAX_FILE_NUM - 1, list(del).getCount());
		// After the first entry is deleted and confirmed, the list is one shorter and begins with
		// 101.kif.
		assertEquals("101.kif", list(del).getItemAtPosition(0));
		assertFalse(new File(dir, "100.kif").exists());
		// Cancelling the delete screen returns the panel to name entry.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		Play.idle();
		assertEquals("ファイル名を入力してください", panel());
		assertEquals(View.VISIBLE, name().getVisibility());
	}

	@Test
	public void fileThatIsNotKifIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = Play.start();
		Files.write(new File(a.getExternalFilesDir(null), "n.kif").toPath(), "hello".getBytes());
		// The load result is fed straight to onActivityResult with a FILE extra, skipping the
		// picker.
		a.onActivityResult(CytaTia.ACTIVITY_KIHULOAD, Activity.RESULT_OK, new Intent().putExtra("FILE", "n.kif"));
		assertEquals("棋譜の読み込みに失敗しました", Play.toast());
	}
}
