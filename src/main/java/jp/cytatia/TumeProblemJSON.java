/*
 * Holds the daily problem list as three parallel arrays with length entries each. The list is
 * converted to and from JSON with JSONIC and read and written as text through ConfigDataJSON.
 * fromJSON and getFromFile return null for missing or unreadable text instead of throwing, and
 * SortDown reorders all three arrays together.
 */
package jp.cytatia;

import android.content.Context;

import java.util.Arrays;
import java.util.Comparator;

import net.arnx.jsonic.JSON;

//--------------------------------------------------
//	デイリー詰将棋の問題一覧(サーバーから取得し tumelist.json に保存)
//--------------------------------------------------
public class TumeProblemJSON {
	public static final String LIST_PATH = "tumelist.json";

	public int		length;
	public String[]	key;		// 問題キー
	public String[]	date;		// 出題日 yyMMdd
	public int[]	level;		// 難易度

	// 保存されている一覧(なければnull)
	public static TumeProblemJSON getFromFile(Context context) {
		return fromJSON(ConfigDataJSON.readText(context, LIST_PATH));
	}

	// JSONテキストから(読めなければnull)
	public static TumeProblemJSON fromJSON(String text) {
		return decode(text, TumeProblemJSON.class);
	}

	public void saveFile(Context context) {
		ConfigDataJSON.writeText(context, LIST_PATH, JSON.encode(this));
	}

	// 出題日の新しい順に並べ替え
	public void SortDown() {
		// Indices are sorted instead of the arrays themselves, so key, date and level stay
		// aligned. length must not exceed the size of any of the three arrays.
		Integer[] idx = new Integer[length];
		for (int i = 0; i < length; i++) idx[i] = i;
		Arrays.sort(idx, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				// Comparing equal-length yyMMdd strings orders them by date; comparing b against a
				// puts the newest first.
				return date[b].compareTo(date[a]);
			}
		});
		String[] k = new String[length];
		String[] d = new String[length];
		int[] l = new int[length];
		for (int i = 0; i < length; i++) {
			k[i] = key[idx[i]];
			d[i] = date[idx[i]];
			l[i] = level[idx[i]];
		}
		key = k;
		date = d;
		level = l;
	}

	static <T> T decode(String text, Class<T> cls) {
		// Null text and any decode exception both give null, so callers need only one check.
		if (text == null) return null;
		try {
			return JSON.decode(text, cls);
		} catch (Exception e) {
			return null;
		}
	}
}
