/*
 * SQLite helper for CytaTia.db with a single tumerate table keyed by problem number.
 * insertRateProblems replaces the whole table inside one transaction. readRateProblems rebuilds
 * the arrays by id and returns null when the table is empty, which ComSearchTaskDeflate takes as
 * the signal to import the bundled file.
 */
package jp.cytatia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import jp.cytatia.common.TumeRateProblemJSON;

//--------------------------------------------------
//	データベース(CytaTia.db)
//	tumerate: チャレンジの問題(初回起動時に同梱データから登録)
//--------------------------------------------------
public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "CytaTia.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_TUMERATE = "tumerate";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_TUMERATE + " (id INTEGER PRIMARY KEY, rate INTEGER, matta INTEGER,"
				+ " tume_limit INTEGER, tume_limit2 INTEGER, board TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops all rows. The next readRateProblems then returns null, so the problems
		// are imported again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TUMERATE);
		onCreate(db);
	}

	// チャレンジの問題を登録(board が null の番号は登録しない)
	public void insertRateProblems(TumeRateProblemJSON list) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// try-with-resources closes the statement before the finally block ends the transaction.
		try (SQLiteStatement st = db.compileStatement("INSERT INTO " + TABLE_TUMERATE + " VALUES (?,?,?,?,?,?)")) {
			// The delete is inside the transaction, so any exception before
			// setTransactionSuccessful rolls back to the old rows.
			db.delete(TABLE_TUMERATE, null, null);
			for (int i = 0; i < list.board.length; i++) {
				// This leaves gaps. If board[3] is null, no row 3 is written, and reading back
				// leaves index 3 at its default values.
				if (list.board[i] == null) continue;
				// The array index becomes the primary key, and readRateProblems uses it as the
				// index again.
				st.bindLong(1, i);
				st.bindLong(2, list.rate[i]);
				st.bindLong(3, list.matta[i]);
				st.bindLong(4, list.tume_limit[i]);
				st.bindLong(5, list.tume_limit2[i]);
				st.bindString(6, list.board[i]);
				st.executeInsert();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// 登録されているチャレンジの問題(未登録ならnull)
	public TumeRateProblemJSON readRateProblems() {
		Cursor c = getReadableDatabase().rawQuery("SELECT id, rate, matta, tume_limit, tume_limit2, board FROM " + TABLE_TUMERATE, null);
		TumeRateProblemJSON list = null;
		try {
			while (c.moveToNext()) {
				// The list is created on the first row, so an empty table returns null rather than
				// an empty list.
				if (list == null) list = new TumeRateProblemJSON();
				int i = c.getInt(0);
				list.rate[i] = c.getInt(1);
				list.matta[i] = c.getInt(2);
				list.tume_limit[i] = c.getInt(3);
				list.tume_limit2[i] = c.getInt(4);
				list.board[i] = c.getString(5);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
