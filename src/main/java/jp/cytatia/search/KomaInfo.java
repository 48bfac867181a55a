/*
 * Scores the largest material loss one side risks from a single attacked non-king piece, using the
 * shared board's attack counts and attacker squares.
 */
package jp.cytatia.search;

/**
 * 駒の働きを見る評価の基底 (EvalS)
 */
public class KomaInfo
{
	public BannData bann;

	/*
	 * 手番 turn の駒のうち、取られて損をする駒の最大の損 (exchange[kind] で計る)。
	 * 相手の利きがあり、味方の利きがないか、より安い駒に当たっている駒が対象。
	 */
	public int GetAtariPoint(int turn, int[] exchange)
	{
		int s = BannData.POS(turn), e = 1 - s, max = 0;
		BannData.KomaIn ki = bann.komain[s];
		for (int k = 1; k <= 13; k++) {
			for (int i = 0; i < ki.komanum[k]; i++) {
				int p = ki.komapos[k][i];
				int n1 = bann.kikinum[e][p], n2 = bann.kikinum2[e][p];
				if (n1 + n2 == 0) {
					continue;
				}
				int v = exchange[k];
				if (bann.kikinum[s][p] + bann.kikinum2[s][p] > 0) {
					int low = v;
					for (int j = 0; j < n1 + n2; j++) {
						int a = j < n1 ? bann.getkikiplace(e, p, j) : bann.getkikiplace2(e, p, j - n1);
						low = Math.min(low, exchange[Math.abs(bann.bann[a])]);
					}
					// A defended piece risks its value minus its cheapest attacker's, e.g. 8
					// attacked by 1 scores 7.
					v -= low;
				}
				max = Math.max(max, v);
			}
		}
		return max;
	}
}
