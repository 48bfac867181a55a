package jp.cytatia;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.arnx.jsonic.JSON;

//--------------------------------------------------
//	設定データ(JSONでアプリのファイル領域に保存)
//--------------------------------------------------
public class ConfigDataJSON {
	public static final String CONFIG_PATH = "config.json";

	// ユーザー設定(設定画面で変更)
	public int		komatype = 1;				// 駒の種類
	public int		boardtype = 0;				// 盤の種類
	public boolean	navi = true;				// 移動できる場所を表示
	public int		soundV2 = 1;				// 1:鳴らす 2:通常モード時のみ 3:鳴らさない
	public boolean	under_menu = true;			// ゲーム中のボタンを盤の下に表示
	public boolean	backlight_always_on = false;// 画面を常に点灯
	public boolean	confirmEnd = true;			// 終了時に確認
	public int		cancel_type = 0;			// 0:移動できない場所のタップで選択解除 1:選択を維持
	public boolean	nariTaisen = true;			// オフライン対戦の成り確認を盤上のパネルで行う
	public boolean	notTumiDisplay = true;		// 詰まなくなったら知らせる
	public boolean	answerMode = true;			// 詰将棋終了後に解答モード
	public boolean	twitter = true;				// ツイートボタンを表示
	public int		screenWidthRate = 100;		// 盤の幅(90～100%)

	// アプリが保持する状態
	public int		maxTumeLevel = 1;			// チャレンジの到達レベル(1～50)
	public int		comLevelSelectKati = 0;		// 勝ち切れで選んだCOMの強さ(レベル-1)
	public int		problemSelectTume = 1;		// 過去問で選んだ問題番号
	public int		problemSelectKati = 1;
	public int		gameCount = 0;				// 全画面広告用の対局数
	public int		gameCountThre = 3;
	public int		intervalThre = 5;			// 全画面広告の間隔(分)
	public int		lastShowMin = 0;
	public int		intervalThreBanner = 60;	// バナー更新間隔
	public int		myAdValue = 0;				// 自社広告(0:なし)
	public boolean	adDisplay = true;
	public boolean	adUnder = true;
	public String	adTypeTitleJSON = "[]";		// 広告の設定(広告部品に渡すJSON)
	public String	adTypeGameJSON = "[]";
	public String	adTypeScreenJSON = "[]";
	public String	adTypeEndGameJSON = "[]";

	// 設定ファイル読み込み(ファイルがなければ初期値)
	public static ConfigDataJSON readConfigFile(Context context) {
		String text = readText(context, CONFIG_PATH);
		if (text != null) {
			try {
				ConfigDataJSON config = JSON.decode(text, ConfigDataJSON.class);
				if (config != null) return config;
			} catch (Exception e) {
				Log.e("ConfigDataJSON", e.toString());
			}
		}
		return new ConfigDataJSON();
	}

	public void writeConfigFile(Context context) {
		writeText(context, CONFIG_PATH, JSON.encode(this));
	}

	// アプリのファイル領域のテキストファイルを読む(なければnull)
	static String readText(Context context, String name) {
		try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static void writeText(Context context, String name, String text) {
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e("ConfigDataJSON", name + ": " + e.toString());
		}
	}
}
