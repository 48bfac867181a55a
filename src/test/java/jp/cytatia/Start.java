package jp.cytatia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app in its host, Robolectric: prints what the title screen shows and writes target/title.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		System.out.println("game's server stand-in: " + ServerStandIn.start());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CytaTia app = Robolectric.buildActivity(CytaTia.class).setup().get();
		// Runs the work posted to the main looper during setup, so the printed screen is the
		// settled one.
		shadowOf(Looper.getMainLooper()).idle();
		View root = app.getWindow().getDecorView();
		print(root);
		String[] names = {"対局", "中断局から再開", "詰将棋", "勝ち切れ将棋"};
		for (int i = 0; i < names.length; i++)
			if (app.button_menu[i].isShown()) System.out.println("button: " + names[i]);
		java.lang.reflect.Field side = CytaTia.class.getDeclaredField("toConfig");
		side.setAccessible(true);
		if (((View) side.get(app)).isShown()) System.out.println("button: サイドメニュー");
		// Sized from the laid-out root; native graphics mode is what makes draw produce real
		// pixels.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The target directory must already exist.
		try (FileOutputStream out = new FileOutputStream("target/title.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/title.png");
	}

	/**
	 * Skips hidden views together with their subtrees, and prints texts in tree order, parents
	 * first.
	 */
	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			System.out.println("text: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
