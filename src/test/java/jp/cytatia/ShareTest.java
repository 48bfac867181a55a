package jp.cytatia;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import java.net.ServerSocket;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	CytaTia a;

	/** The KIF the stand-in keeps for the key. */
	static String board(String link) throws Exception {
		try (java.io.InputStream in = new URL(link).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void tweetRegistersKifuOrSaysFailed() throws Exception {
		String url = ServerStandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = Play.start();
		// a saved position one move from mate, played on as a two-player game: ▲５二金打
		String e = " ・".repeat(4), r = "|" + e + " ・" + e + "|\n";
		new KIFFileIO(a).makeFile("m", "後手の持駒：なし\n|" + e + "v玉" + e + "|\n" + r + "|" + e + " 歩" + e + "|\n"
				+ r.repeat(5) + "|" + e + " 玉" + e + "|\n先手の持駒：金\n");
		a.ken1view.loadKIF("m.kif");
		Play.grid(a, "再開");
		Play.result(a, ResultLayout.INPUT_TOP01);
		// From 4 is the gold in hand, matching the ▲５二金打 above; the move mates, so the result menu
		// with its share button appears.
		Play.move(a, 4, 52);
		assertTrue(((View[]) Play.get(a.layout_result, ResultLayout.class, "button_menu"))[ResultLayout.INPUT_BOTTOM02].isShown());
		// Taken before sharing, so the comparison below uses the kifu as the game left it.
		String kif = a.ken1view.kihu.getKIFString(0);
		Play.result(a, ResultLayout.INPUT_BOTTOM02);
		Play.click(BUTTON_POSITIVE);
		Intent[] in = new Intent[1];
		Play.waitFor(() -> (in[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_SEND, in[0].getAction());
		String text = in[0].getStringExtra(Intent.EXTRA_TEXT), view = url + "/bbs/board/?key=";
		assertTrue(text, text.contains(view));
		// The key is everything after "key=" to the end of the shared text, so this relies on the
		// link being the last part of that text.
		assertEquals(kif, board(view + text.substring(text.indexOf(view) + view.length())));

		// Port 0 picks a free port and the socket is closed at once, leaving an address where
		// connections are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("cytatia.server", "http://127.0.0.1:" + s.getLocalPort());
		}
		try {
			Play.result(a, ResultLayout.INPUT_BOTTOM02);
			Play.click(BUTTON_POSITIVE);
			Play.waitFor(() -> String.valueOf(Play.toast()).startsWith("棋譜の登録に失敗しました"));
		} finally {
			System.setProperty("cytatia.server", url);
		}
	}

	@Test
	public void kifuLinkOnClipboard() throws Exception {
		String url = ServerStandIn.start();
		a = Play.start();
		KatikireDialog2.startOldProblem(a, 1, 0, false);
		Play.waitFor(() -> a.ken1view.fetch.status == 1);
		Play.grid(a, "再生モード");
		Play.click(BUTTON_POSITIVE);
		Play.grid(a, "棋譜リンク");
		Play.click(BUTTON_POSITIVE);
		Play.waitFor(() -> String.valueOf(Play.toast()).startsWith("棋譜リンクをコピーしました"));
		// The copied link is read straight from the clipboard service; the toast must end with the
		// same link.
		String link = ((ClipboardManager) a.getSystemService(CytaTia.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(link, link.startsWith(url + "/bbs/board/?key="));
		assertTrue(Play.toast().endsWith(link));
		assertEquals(a.ken1view.kihu.getKIFString(0), board(link));
	}
}
