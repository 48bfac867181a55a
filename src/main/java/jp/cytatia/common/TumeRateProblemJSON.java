package jp.cytatia.common;

//--------------------------------------------------
//	チャレンジ(レベル付き詰将棋)の問題
//	添字 0～MAX_PROBLEMS-1、使われていない番号は board が null
//--------------------------------------------------
public class TumeRateProblemJSON {
	public static final int MAX_PROBLEMS = 5500;

	public int[]	rate		= new int[MAX_PROBLEMS];		// 難易度
	public String[]	board		= new String[MAX_PROBLEMS];		// 局面(Jyouseki の文字列)
	public int[]	matta		= new int[MAX_PROBLEMS];		// 待ったの回数(-1 無制限)
	public int[]	tume_limit	= new int[MAX_PROBLEMS];		// 1手目の制限時間(秒)
	public int[]	tume_limit2	= new int[MAX_PROBLEMS];		// 2手目以降の1手の制限時間(-1 なし)
}
