/*
 * Maps the bundled past tsume problem keys to problem text and converts between an (id, level)
 * pair and the OLDT key form. An id also counts days from the start of the calendar in
 * getDateStringFromId. isJyoukyuuEnabled allows the top level only from JYOUKYUU_START_ID onward.
 */
package jp.cytatia.common;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

//--------------------------------------------------
//	詰将棋の過去問(R.raw.tumeold にシリアライズして同梱)
//	問題番号 id(0～NUM_PROBLEMS-1)は過去の出題日を表し、
//	難易度 level は 0 入門 1 初級 2 中級 3 上級
//	キーは "OLDT" + level + "_" + 4桁のid(例 OLDT2_0015)で、
//	デイリー問題のキー(1文字 + レベル + yyMMdd)とは一致しない
//--------------------------------------------------
public class TumeOldProblemJSON implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int NUM_PROBLEMS = 2130;
	public static final int JYOUKYUU_START_ID = 365;	// 上級はこの番号から
	private static final String PREFIX = "OLDT";

	// キー → 問題テキスト(KihuList.ReadTumeShogi が読む形式)
	public HashMap<String, String> problems = new HashMap<String, String>();

	// 問題テキスト(同梱されていなければnull)
	public String getProblem(String key) {
		return problems.get(key);
	}

	public static String getProblemKey(int id, int level) {
		// For example, id 15 at level 2 gives OLDT2_0015.
		return String.format(Locale.US, "%s%d_%04d", PREFIX, level, id);
	}

	public static boolean isMatchOldProblem(String key) {
		// Matches levels 0 to 3 with exactly four digits, so only keys built from ids up to 9999
		// match.
		return key != null && key.matches(PREFIX + "[0-3]_\\d{4}");
	}

	public static int getIdFromProblemKey(String key) {
		// Skips the prefix, the level digit and the underscore, so OLDT2_0015 gives 15.
		return Integer.parseInt(key.substring(PREFIX.length() + 2));
	}

	public static int getLevelFromProblemKey(String key) {
		// Reads the single digit after the prefix, so OLDT2_0015 gives 2.
		return key.charAt(PREFIX.length()) - '0';
	}

	// 出題日(id 0 = 2013年1月1日から1日ずつ) type 2: yyyy年MM月dd日 それ以外: yyMMdd
	public static String getDateStringFromId(int id, int type) {
		Calendar cal = new GregorianCalendar(2013, Calendar.JANUARY, 1);
		// Adding days lets the calendar roll over month and year ends, so an id past the end of a
		// month lands in the next month.
		cal.add(Calendar.DAY_OF_MONTH, id);
		String format = (type == 2) ? "yyyy年MM月dd日" : "yyMMdd";
		return new SimpleDateFormat(format, Locale.JAPAN).format(cal.getTime());
	}

	public static boolean isJyoukyuuEnabled(int id) {
		return id >= JYOUKYUU_START_ID;
	}
}
