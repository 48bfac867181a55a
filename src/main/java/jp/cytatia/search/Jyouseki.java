package jp.cytatia.search;

/**
 * 保存された局面テキスト (チャレンジ問題の盤面) を局面にする。
 * テキストは 3 文字ずつの手順の並び: 筋(1..9) 段(1..9) 駒。
 * 駒は先手が 'A'+種類-1 (A=歩 .. N=玉)、後手が 'a'+種類-1。
 * 筋段が "00" なら、その駒 1 枚をその側の持ち駒にする。例 "51n53A00M" = 5一玉(後手) 5三歩 持ち駒 金。
 * decode は手順ごとに 2 バイト (升目 0=持ち駒, 符号付きの駒) にし、DecodeCheck が盤を空にしてから置く。
 */
public class Jyouseki
{
	/* 駒の種類ごとの枚数の上限 (成り駒は元の駒で数える) */
	private static final int[] MAX = { 0, 18, 4, 4, 4, 2, 2, 0, 0, 0, 0, 0, 0, 4, 2 };

	public byte[] decode(String s)
	{
		int n = s.length() / 3;
		byte[] list = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i * 3 + 2);
			list[i * 2] = (byte) ((s.charAt(i * 3) - '0') * 10 + s.charAt(i * 3 + 1) - '0');
			list[i * 2 + 1] = (byte) (c >= 'a' ? 'a' - 1 - c : c - 'A' + 1);
		}
		return list;
	}

	/* list を bann に置く。手順ごとに駒・升目・枚数・行き所を調べ、不正な手順で止める。
	 * 置いた後、手番 teban の相手に王手が掛かっていないことも調べる。 */
	public boolean DecodeCheck(byte[] list, int len, BannData bann, int teban)
	{
		int[] b = new int[128], num = new int[15];
		int[][] m = new int[2][16];
		boolean ok = true;
		for (int i = 0; ok && i + 1 < len; i += 2) {
			int sq = list[i], p = list[i + 1], k = Math.abs(p);
			int base = (k >= 7 && k <= 12) ? k - 6 : k;
			ok = k >= 1 && k <= 14 && ++num[base] <= MAX[base];
			if (ok && sq == 0) {
				ok = k <= 6 || k == 13;
				if (ok) {
					m[p > 0 ? 0 : 1][k]++;
				}
			} else if (ok) {
				ok = bann.isbannai(sq) && b[sq] == 0 && !BannData.IsDead(p > 0 ? 1 : -1, k, sq);
				if (ok) {
					b[sq] = p;
				}
			}
		}
		bann.copyBoard(b, m[0], m[1]);
		return ok && !bann.IsOute(-teban);
	}

	private static char Code(int p)
	{
		return (char) (p > 0 ? 'A' + p - 1 : 'a' - p - 1);
	}

	/* 局面をテキストにする (decode の逆) */
	public static String encode(int[] bann, int[] moti0, int[] moti1)
	{
		StringBuilder sb = new StringBuilder();
		for (int sq = 11; sq <= 99; sq++) {
			if (sq % 10 != 0 && bann[sq] != 0) {
				sb.append(sq).append(Code(bann[sq]));
			}
		}
		for (int k = 1; k <= 13; k++) {
			for (int i = 0; i < moti0[k]; i++) {
				sb.append("00").append(Code(k));
			}
			for (int i = 0; i < moti1[k]; i++) {
				sb.append("00").append(Code(-k));
			}
		}
		return sb.toString();
	}
}
