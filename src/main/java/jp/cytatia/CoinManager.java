/*
 * Counts coins separately for each type and stores them as ints in the "coin" SharedPreferences.
 * setType picks the key that every later read and write uses. A key that was never written reads
 * as INITIAL_COIN.
 */
package jp.cytatia;

import android.content.Context;
import android.content.SharedPreferences;

//--------------------------------------------------
//	過去問のプレイ用コイン(種類ごとに保持、SharedPreferencesに保存)
//--------------------------------------------------
public class CoinManager {
	public static final int TYPE_KATIKIRE	= 0;	// 金コイン(勝ち切れ将棋)
	public static final int TYPE_TUME		= 1;	// 青コイン(詰将棋)
	public static final int INITIAL_COIN	= 10;	// 初回の所持枚数
	private static final String PREF_NAME	= "coin";
	/**
	 * Indexed by type, so TYPE_KATIKIRE (0) and TYPE_TUME (1) must stay valid indices here.
	 */
	private static final String[] PREF_KEY	= { "coin_katikire", "coin_tume" };

	private SharedPreferences pref;
	private int type = TYPE_TUME;

	public CoinManager(CytaTia context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getCoinNum() {
		return pref.getInt(PREF_KEY[type], INITIAL_COIN);
	}

	public String getCoinString() {
		return String.valueOf(getCoinNum());
	}

	public void decCoin() {
		int n = getCoinNum();
		// The count never drops below zero: at 0 nothing is written. For example, a fresh type
		// goes from 10 to 9.
		if (n > 0) pref.edit().putInt(PREF_KEY[type], n - 1).apply();
	}

	// 動画視聴の報酬など
	public void addCoin(int n) {
		// Has no bounds check, so a negative n lowers the stored count.
		pref.edit().putInt(PREF_KEY[type], getCoinNum() + n).apply();
	}
}
