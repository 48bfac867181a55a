/*
 * Records katikire results like the tsume version, but each state key joins the problem key and
 * the COM level, so every level keeps its own result. Saved problem text is keyed by the problem
 * key alone and shared by all levels. States only rise, as in setData.
 */
package jp.cytatia;

import android.content.Context;

import java.util.HashMap;

import jp.cytatia.common.KatikireOldProblemJSON;

import net.arnx.jsonic.JSON;

//--------------------------------------------------
//	勝ち切れ将棋の成績(katikireanswer.json に保存)
//	state: 問題キー + "_" + COMレベル → 1 挑戦した 2 勝った
//	problem: 問題キー → 問題テキスト(中断からの再開用)
//--------------------------------------------------
public class KatikireAnswerDataJSON {
	public static final String ANSWER_PATH = "katikireanswer.json";

	public HashMap<String, Integer>	state = new HashMap<String, Integer>();
	public HashMap<String, String>	problem = new HashMap<String, String>();

	public static KatikireAnswerDataJSON loadFile(Context context) {
		return TumeProblemJSON.decode(ConfigDataJSON.readText(context, ANSWER_PATH), KatikireAnswerDataJSON.class);
	}

	public void saveFile(Context context) {
		ConfigDataJSON.writeText(context, ANSWER_PATH, JSON.encode(this));
	}

	public void setData(String q, int st, String text, int level) {
		if (text != null) problem.put(q, text);
		// For example, q "A" at level 3 uses key "A_3". If that key holds 2, a later st of 1
		// leaves it at 2.
		if (st > stateOf(q, level)) state.put(q + "_" + level, st);
	}

	public String getData(String key, int level) {
		return stateOf(key, level) == 2 ? AnswerDataJSON.MARK_CLEAR : "";
	}

	public String getProblem(String q) {
		String s = problem.get(q);
		return s == null ? "" : s;
	}

	public int getStateValueOld(int id, int level) {
		// The old-problem key comes from id alone. level only selects which state entry is read.
		return stateOf(KatikireOldProblemJSON.getProblemKey(id), level);
	}

	public boolean isFirstOldProblemChallenge(String q) {
		// Text is shared across levels, so after text is stored once for any level this returns
		// false for all of them.
		return KatikireOldProblemJSON.isMatchOldProblem(q) && !problem.containsKey(q);
	}

	private int stateOf(String q, int level) {
		Integer v = state.get(q + "_" + level);
		return v == null ? 0 : v.intValue();
	}
}
