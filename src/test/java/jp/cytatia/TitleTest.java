/*
 * Starts the main activity twice on one application. The first start has an empty files directory
 * and hides the resume button. The second follows a saved config with komatype 4 and a resume
 * file; the config is read back and resume appears. The AppRate launch count in shared preferences
 * goes from 1 to 2 across the two starts.
 */
package jp.cytatia;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {
	@Test
	public void titleOnFreshInstallThenWithSavedConfigAndResume() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		java.lang.reflect.Field rate = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
		rate.setAccessible(true);
		rate.set(null, null); // AppRate keeps the Application of an earlier test in this JVM
		// Precondition: nothing has been written yet to this test's files directory.
		assertEquals(0, ctx.getFilesDir().list().length);
		CytaTia app = Robolectric.buildActivity(CytaTia.class).setup().get();
		assertEquals(View.VISIBLE, app.button_menu[0].getVisibility());
		assertEquals(View.GONE, app.button_menu[1].getVisibility());
		assertEquals(View.VISIBLE, app.button_menu[2].getVisibility());
		assertEquals(View.VISIBLE, app.button_menu[3].getVisibility());
		assertEquals(1, ctx.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));

		ConfigDataJSON config = ConfigDataJSON.readConfigFile(ctx);
		config.komatype = 4;
		config.writeConfigFile(ctx);
		// A saved game in the resume format; once this file exists, the next start shows
		// button_menu[1].
		try (FileOutputStream out = ctx.openFileOutput(CytaTia.RESUME_PATH, 0)) {
			out.write("{\"version\":2,\"kihu\":[0,7739],\"nowtesuu\":1,\"player\":[0,3],\"init_teban\":1,\"isrev\":1,\"teai\":0}".getBytes("UTF-8"));
		}
		app = Robolectric.buildActivity(CytaTia.class).setup().get();
		assertEquals(4, app.config.komatype);
		assertEquals(View.VISIBLE, app.button_menu[1].getVisibility());
		assertEquals(2, ctx.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
	}
}
