/*
 * Maps the bundled past-problem keys to problem text in a serializable HashMap and converts
 * between a numeric id and its KOLD key. Dates and board keys are taken from TumeOldProblemJSON's
 * calendar, so an id means the same day in both sets of past problems.
 */
package jp.cytatia.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

//--------------------------------------------------
//	勝ち切れ将棋の過去問(R.raw.katikireold にシリアライズして同梱)
//	キーは "KOLD" + 4桁のid(例 KOLD0015)で、
//	デイリー問題のキー("31" + yyMMdd)とは一致しない
//--------------------------------------------------
public class KatikireOldProblemJSON implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int NUM_PROBLEMS = 2130;
	private static final String PREFIX = "KOLD";

	// キー → 問題テキスト(KihuList.ReadKatikireShogi が読む形式)
	public HashMap<String, String> problems = new HashMap<String, String>();

	public String getProblem(String key) {
		return problems.get(key);
	}

	public static String getProblemKey(int id) {
		// Ids are zero-padded to four digits, so id 15 gives KOLD0015. An id of 10000 or more
		// gives five digits and then fails isMatchOldProblem.
		return String.format(Locale.US, "%s%04d", PREFIX, id);
	}

	public static boolean isMatchOldProblem(String key) {
		return key != null && key.matches(PREFIX + "\\d{4}");
	}

	public static int getIdFromProblemKey(String key) {
		// The key should have passed isMatchOldProblem: KOLD0015 gives 15, while other text can
		// throw NumberFormatException.
		return Integer.parseInt(key.substring(PREFIX.length()));
	}

	// 出題日は詰将棋の過去問と同じ暦
	public static String getDateStringFromId(int id, int type) {
		return TumeOldProblemJSON.getDateStringFromId(id, type);
	}

	// 掲示板のキー(元のデイリー問題と同じ "KATI31" + yyMMdd)
	public static String getBBSKey(int id) {
		// Uses type 0, the yyMMdd form of the id's date.
		return "KATI31" + getDateStringFromId(id, 0);
	}
}
