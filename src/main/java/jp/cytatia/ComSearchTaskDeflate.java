/*
 * Unpacks bundled zlib-compressed, TAB-separated assets on a background thread. With argument 0 it
 * rebuilds the opening-book map, then loads the challenge problems from the database, or from the
 * asset when the table is empty. With any other argument it reloads only the book, and only while
 * jhash is null. Results go into shared fields of the view and the activity.
 */
package jp.cytatia;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.InflaterInputStream;

import jp.cytatia.common.TumeRateProblemJSON;
import jp.cytatia.search.BannData;
import jp.cytatia.search.Jyouseki;

//--------------------------------------------------
//	同梱データの展開 (バックグラウンド)
//	0: 起動時 定跡 (jyouseki.dat) と チャレンジ問題 (tumerate.dat → DB)
//	1: 対局後 定跡が読めていなければ読み直す
//--------------------------------------------------
public class ComSearchTaskDeflate extends AsyncTask<Long, Void, Void> {
	public static final String BOOK_FILE = "jyouseki.dat";
	public static final String RATE_FILE = "tumerate.dat";

	private CytaTia context;

	public ComSearchTaskDeflate(CytaTia context) {
		this.context = context;
	}

	// 定跡のキー: 手番 (+ 先手 / - 後手) と局面 (Jyouseki.encode)。定跡の行は "キー<TAB>指し手(te の10進)"
	public static String bookKey(BannData bann, int teban) {
		// For example, teban 1 gives "+" followed by the encoded board and both sides' pieces in
		// hand.
		return (teban == 1 ? "+" : "-") + Jyouseki.encode(bann.bann, bann.motidata[0], bann.motidata[1]);
	}

	@Override
	protected Void doInBackground(Long... params) {
		CytaTiaView view = context.ken1view;
		if (params[0] == 0 || view.jhash == null) {
			try {
				HashMap<String, String> hash = new HashMap<String, String>();
				for (String[] s : readLines(BOOK_FILE)) {
					hash.put(s[0], s[1]);
				}
				// Assigned only after the whole file has been read, so an IOException leaves the
				// previous jhash in place, which is null on first launch.
				view.jhash = hash;
			} catch (IOException e) {
			}
			// Cleared whether the read succeeded or not.
			view.jhash_wait = false;
		}
		if (params[0] == 0) {
			// チャレンジ問題: 初回は DB に登録し、以後は DB から読む
			DBHelper helper = new DBHelper(context);
			context.dbHelper = helper;
			TumeRateProblemJSON list = helper.readRateProblems();
			// Null means the table has no rows. The asset is then parsed and stored, so later
			// launches read from the database.
			if (list == null) {
				try {
					// 1行 "rate<TAB>matta<TAB>tume_limit<TAB>tume_limit2<TAB>board"、行の順が問題番号
					List<String[]> rows = readLines(RATE_FILE);
					TumeRateProblemJSON t = new TumeRateProblemJSON();
					// Row i becomes problem number i, and rows past MAX_PROBLEMS are ignored.
					for (int i = 0; i < rows.size() && i < TumeRateProblemJSON.MAX_PROBLEMS; i++) {
						String[] r = rows.get(i);
						t.rate[i] = Integer.parseInt(r[0]);
						t.matta[i] = Integer.parseInt(r[1]);
						t.tume_limit[i] = Integer.parseInt(r[2]);
						t.tume_limit2[i] = Integer.parseInt(r[3]);
						t.board[i] = r[4];
					}
					helper.insertRateProblems(t);
					list = t;
				} catch (IOException e) {
				}
			}
			// Stays null when the table was empty and reading the asset failed.
			context.tumeratelist = list;
		}
		return null;
	}

	// 圧縮されたテキストを行ごとに TAB で区切って読む
	private List<String[]> readLines(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new InflaterInputStream(context.getAssets().open(name)), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Empty lines are skipped. String.split drops trailing empty fields, so a row
				// ending in TABs yields fewer columns.
				if (line.length() > 0) rows.add(line.split("\t"));
			}
		} finally {
			reader.close();
		}
		return rows;
	}
}
