/*
 * Keeps tsume shogi progress in two maps that JSON turns to and from answer.json: state holds a
 * level per problem key, and problem holds that problem's saved text. A key missing from state
 * reads as 0 through stateOf. setData only ever raises a state, and getData turns state 2 into the
 * clear mark shown in the list.
 */
package jp.cytatia;

import android.content.Context;

import java.util.HashMap;

import jp.cytatia.common.TumeOldProblemJSON;

import net.arnx.jsonic.JSON;

//--------------------------------------------------
//	詰将棋の成績(answer.json に保存)
//	state: 問題キー → 1 挑戦した 2 正解した
//	problem: 問題キー → 問題テキスト(中断からの再開用)
//--------------------------------------------------
public class AnswerDataJSON {
	public static final String ANSWER_PATH = "answer.json";
	public static final String MARK_CLEAR = "（済）";

	public HashMap<String, Integer>	state = new HashMap<String, Integer>();
	public HashMap<String, String>	problem = new HashMap<String, String>();

	public static AnswerDataJSON loadFile(Context context) {
		return TumeProblemJSON.decode(ConfigDataJSON.readText(context, ANSWER_PATH), AnswerDataJSON.class);
	}

	public void saveFile(Context context) {
		ConfigDataJSON.writeText(context, ANSWER_PATH, JSON.encode(this));
	}

	// 状態は下がらない(正解済みの問題に再挑戦しても正解済みのまま)
	public void setData(String q, int st, String text) {
		if (text != null) problem.put(q, text);
		// Raise-only: if q already holds 2, setData(q, 1, text) keeps 2 because 1 > 2 is false,
		// yet a non-null text still replaces the stored one.
		if (st > stateOf(q)) state.put(q, st);
	}

	// 一覧の表示に付ける印
	public String getData(String key) {
		return stateOf(key) == 2 ? MARK_CLEAR : "";
	}

	// 保存されている問題テキスト(なければ "")
	public String getProblem(String q) {
		String s = problem.get(q);
		return s == null ? "" : s;
	}

	public int getStateValueOld(int id, int level) {
		return stateOf(TumeOldProblemJSON.getProblemKey(id, level));
	}

	// 過去問に初めて挑戦するとき(コインを使う)
	public boolean isFirstOldProblemChallenge(String q) {
		// Becomes false after the first setData call that stores non-null text for q, because the
		// text map then holds the key.
		return TumeOldProblemJSON.isMatchOldProblem(q) && !problem.containsKey(q);
	}

	private int stateOf(String q) {
		Integer v = state.get(q);
		return v == null ? 0 : v.intValue();
	}
}
