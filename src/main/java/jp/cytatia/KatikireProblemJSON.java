/*
 * Reads and writes the daily katikire list in katikirelist.json. fromJSON decodes into this
 * subclass, so it has the parent's fields.
 */
package jp.cytatia;

import android.content.Context;

import net.arnx.jsonic.JSON;

//--------------------------------------------------
//	デイリー勝ち切れ将棋の問題一覧(katikirelist.json に保存)
//	項目と並べ替えは詰将棋の一覧と同じ
//--------------------------------------------------
public class KatikireProblemJSON extends TumeProblemJSON {
	public static final String LIST_PATH = "katikirelist.json";

	public static KatikireProblemJSON getFromFile(Context context) {
		return fromJSON(ConfigDataJSON.readText(context, LIST_PATH));
	}

	public static KatikireProblemJSON fromJSON(String text) {
		return decode(text, KatikireProblemJSON.class);
	}

	@Override
	public void saveFile(Context context) {
		// Writes to LIST_PATH, the same file getFromFile reads.
		ConfigDataJSON.writeText(context, LIST_PATH, JSON.encode(this));
	}
}
