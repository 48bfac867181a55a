package jp.cytatia.search;

import java.util.Arrays;
import java.util.Random;

/**
 * COM の思考 (αβ探索 + 駒取りの静止探索) と詰将棋の探索
 */
public class Search
{
	/* 探索データベース: 局面のハッシュ -> 手と値 */
	public static class Jiki
	{
		long[] key;
		int[] te, v1, v2;

		Jiki(int n)
		{
			key = new long[n];
			te = new int[n];
			v1 = new int[n];
			v2 = new int[n];
		}

		/* 探索データベースリセット */
		public void Reset()
		{
			Arrays.fill(key, 0L);
		}

		int Find(long h)
		{
			int i = (int) ((h >>> 1) % key.length);
			return key[i] == h ? i : -1;
		}

		int Put(long h, int a, int b)
		{
			int i = (int) ((h >>> 1) % key.length);
			if (key[i] != h) {
				key[i] = h;
				te[i] = 0;
				v1[i] = a;
				v2[i] = b;
			}
			return i;
		}
	}

	static final int MATE = 1000000, MAXPLY = 128, QMAX = 10;
	/* レベル -1,1..6 の 深さ・時間(ms)・乱数の幅 */
	static final int[] DEPTH = { 1, 1, 2, 3, 4, 5, 6 }, TIME = { 0, 800, 1200, 1800, 2500, 3500, 4500 },
		NOISE = { 60, 20, 8, 3, 1, 0, 0 };
	static final long[][] ZB = new long[29][128], ZM = new long[2][14 * 20];
	static final long ZT;

	static {
		Random r = new Random(20120101L);
		for (long[] z : ZB) {
			for (int i = 0; i < z.length; i++) {
				z[i] = r.nextLong();
			}
		}
		for (long[] z : ZM) {
			for (int i = 0; i < z.length; i++) {
				z[i] = r.nextLong();
			}
		}
		ZT = r.nextLong();
	}

	public Jiki jiki;
	public volatile boolean stopflag;
	public boolean tumeResult;
	private Jiki tjiki;
	private BannData bann;
	private KihuList kihu;
	private Debug debug;
	private EvalS eval;
	private int[][] mv = new int[MAXPLY + 1][600], sc = new int[MAXPLY + 1][600], killer;
	private int[] tmp = new int[600];
	private Random rand = new Random();
	private long deadline;
	private int nodes, tumeTe;
	int nodesCount(){return nodes;}
	private boolean abort;

	/* a: 探索データベース, b: 詰み探索データベース, c: キラー手 の大きさ */
	public Search(BannData bann, Debug debug, KihuList kihu, int a, int b, int c)
	{
		this.bann = bann;
		this.debug = debug;
		this.kihu = kihu;
		eval = new EvalS(bann);
		jiki = new Jiki(a);
		tjiki = new Jiki(b);
		killer = new int[c][2];
	}

	private long Hash(int teban)
	{
		long h = teban == 1 ? 0 : ZT;
		int[] b = bann.bann;
		for (int p = 11; p <= 99; p++) {
			if (b[p] != 0) {
				h ^= ZB[b[p] + 14][p];
			}
		}
		for (int s = 0; s < 2; s++) {
			for (int k = 1; k <= 13; k++) {
				h ^= ZM[s][k * 20 + Math.min(bann.motidata[s][k], 19)];
			}
		}
		return h;
	}

	private void CheckTime()
	{
		if (stopflag || System.currentTimeMillis() > deadline) {
			abort = true;
		}
	}

	/* 指した後: 自玉が取られる手、打ち歩詰めは反則 */
	private boolean Illegal(int teban, int te)
	{
		return bann.IsOute(teban) || (te < 128 && bann.IsOute(-teban) && bann.IsTumi(-teban));
	}

	/* 歩・角・飛の不成 (成れるとき) は読まない */
	private boolean Funari(int teban, int te)
	{
		int from = BannData.OXY(te), k = Math.abs(bann.bann[from]);
		return te < 0x8000 && from > 10 && (k == 1 || k == 5 || k == 6)
			&& (teban == 1 ? from % 10 <= 3 || te % 128 % 10 <= 3 : from % 10 >= 7 || te % 128 % 10 >= 7);
	}

	/* 手の生成と並べ替え用の点数 (capture: 駒を取る手だけ) */
	private int Gen(int teban, int ply, boolean capture, int best)
	{
		int[] m = mv[ply], s = sc[ply];
		int n = bann.GenerateMoves(teban, m), k = 0;
		for (int i = 0; i < n; i++) {
			int te = m[i], to = BannData.NXY(te), cap = Math.abs(bann.bann[to]);
			if (Funari(teban, te) || (capture && cap == 0)) {
				continue;
			}
			int v = cap > 0 ? 1000 + eval.exchange[cap] * 4 - (te >= 1408 ? eval.exchange[Math.abs(bann.bann[BannData.OXY(te)])] : 0) : 0;
			if (te >= 0x8000) {
				v += 300;
			}
			if (te == best) {
				v = 1 << 30;
			} else if (ply < killer.length && (te == killer[ply][0] || te == killer[ply][1])) {
				v += 500;
			}
			m[k] = te;
			s[k++] = v;
		}
		return k;
	}

	/* i 番目以降で点数の最も高い手を i 番目へ */
	private static int Pick(int[] m, int[] s, int i, int n)
	{
		int b = i;
		for (int j = i + 1; j < n; j++) {
			if (s[j] > s[b]) {
				b = j;
			}
		}
		int t = m[b];
		m[b] = m[i];
		m[i] = t;
		t = s[b];
		s[b] = s[i];
		s[i] = t;
		return m[i];
	}

	private int AB(int teban, int depth, int alpha, int beta, int ply)
	{
		if (depth <= 0 || ply >= MAXPLY - QMAX) {
			return QS(teban, alpha, beta, ply, 0);
		}
		if ((++nodes & 511) == 0) {
			CheckTime();
		}
		if (abort) {
			return 0;
		}
		long h = Hash(teban);
		int idx = jiki.Find(h), ttte = 0;
		if (idx >= 0) {
			int d = jiki.v2[idx] >> 2, f = jiki.v2[idx] & 3, v = jiki.v1[idx];
			ttte = jiki.te[idx];
			if (d >= depth && (f == 0 || (f == 1 && v >= beta) || (f == 2 && v <= alpha))) {
				return v;
			}
		}
		int n = Gen(teban, ply, false, ttte), best = -MATE, bestte = 0, a0 = alpha;
		int[] m = mv[ply], s = sc[ply];
		for (int i = 0; i < n; i++) {
			int te = Pick(m, s, i, n);
			bann.Susumeru(teban, te);
			if (Illegal(teban, te)) {
				bann.Modosu();
				continue;
			}
			int v = -AB(-teban, depth - 1, -beta, -alpha, ply + 1);
			bann.Modosu();
			if (abort) {
				return 0;
			}
			if (v > best) {
				best = v;
				bestte = te;
				if (v > alpha) {
					alpha = v;
					if (v >= beta) {
						if (ply < killer.length && bann.bann[BannData.NXY(te)] == 0 && killer[ply][0] != te) {
							killer[ply][1] = killer[ply][0];
							killer[ply][0] = te;
						}
						break;
					}
				}
			}
		}
		if (bestte == 0) {
			return -MATE + ply;
		}
		idx = jiki.Put(h, 0, 0);
		jiki.te[idx] = bestte;
		jiki.v1[idx] = best;
		jiki.v2[idx] = depth * 4 + (best >= beta ? 1 : best <= a0 ? 2 : 0);
		return best;
	}

	/* 静止探索: 駒を取る手だけ (王手されていれば全ての応手) */
	private int QS(int teban, int alpha, int beta, int ply, int qd)
	{
		if ((++nodes & 511) == 0) {
			CheckTime();
		}
		if (abort) {
			return 0;
		}
		boolean oute = bann.IsOute(teban);
		int best = -MATE;
		if (!oute || qd >= QMAX) {
			best = eval.Eval(teban) * teban;
			if (best >= beta || qd >= QMAX) {
				return best;
			}
			if (best > alpha) {
				alpha = best;
			}
		}
		int n = Gen(teban, ply, !oute, 0), legal = 0;
		int[] m = mv[ply], s = sc[ply];
		for (int i = 0; i < n; i++) {
			int te = Pick(m, s, i, n);
			bann.Susumeru(teban, te);
			if (Illegal(teban, te)) {
				bann.Modosu();
				continue;
			}
			legal++;
			int v = -QS(-teban, -beta, -alpha, ply + 1, qd + 1);
			bann.Modosu();
			if (abort) {
				return 0;
			}
			if (v > best) {
				best = v;
				if (v > alpha) {
					alpha = v;
					if (v >= beta) {
						break;
					}
				}
			}
		}
		return oute && legal == 0 ? -MATE + ply : best;
	}

	/* 局面で指せる手 (千日手になる手は、他に手があれば除く) */
	private int RootMoves(int teban, int[] rm)
	{
		boolean oute = bann.IsOute(teban);
		int n = Gen(teban, 0, false, 0), k = 0, r = 0;
		int[] m = mv[0], rep = new int[n];
		for (int i = 0; i < n; i++) {
			int te = Pick(m, sc[0], i, n);
			bann.Susumeru(teban, te);
			if (!Illegal(teban, te)) {
				if (!oute && kihu.IsSennnitite()) {
					rep[r++] = te;
				} else {
					rm[k++] = te;
				}
			}
			bann.Modosu();
		}
		if (k == 0) {
			System.arraycopy(rep, 0, rm, 0, r);
			k = r;
		}
		return k;
	}

	/* 思考: level -1 (覚えたて), 1..6 (LV0..LV5) */
	public int Think(int teban, int level)
	{
		long start = System.currentTimeMillis();
		int lv = Math.max(0, Math.min(6, level));
		stopflag = false;
		abort = false;
		deadline = start + TIME[lv];
		for (int[] k : killer) {
			k[0] = k[1] = 0;
		}
		int[] rm = new int[600], noise = new int[600];
		int n = RootMoves(teban, rm);
		if (n <= 1) {
			return n == 0 ? 0 : rm[0];
		}
		for (int i = 0; i < n; i++) {
			noise[i] = NOISE[lv] > 0 ? rand.nextInt(NOISE[lv] + 1) : 0;
		}
		if (lv == 0) {
			int best = 0, bv = -MATE * 2;
			for (int i = 0; i < n; i++) {
				bann.Susumeru(teban, rm[i]);
				int v = bann.IsTumi(-teban) ? MATE : eval.Eval(-teban) * teban + noise[i];
				bann.Modosu();
				if (v > bv) {
					bv = v;
					best = rm[i];
				}
			}
			return best;
		}
		for (int depth = 1; depth <= DEPTH[lv]; depth++) {
			int alpha = -MATE * 2, bi = -1;
			for (int i = 0; i < n; i++) {
				bann.Susumeru(teban, rm[i]);
				int v = -AB(-teban, depth - 1, -MATE * 2, noise[i] - alpha, 1) + noise[i];
				bann.Modosu();
				if (abort) {
					break;
				}
				if (v > alpha) {
					alpha = v;
					bi = i;
				}
			}
			if (bi > 0) {
				int t = rm[bi], u = noise[bi];
				System.arraycopy(rm, 0, rm, 1, bi);
				System.arraycopy(noise, 0, noise, 1, bi);
				rm[0] = t;
				noise[0] = u;
			}
			if (abort || alpha >= MATE - MAXPLY || System.currentTimeMillis() - start > TIME[lv] / 3) {
				break;
			}
		}
		return rm[0];
	}

	/* 手番 teban の合法手 (打ち歩詰めも含む) を out へ: 玉の移動, 駒を取る手, 他, 打つ手 の順 */
	private int Legal(int teban, int[] out)
	{
		int n = bann.GenerateMoves(teban, tmp), k = 0, ou = bann.komain[BannData.POS(teban)].komapos[14][0];
		for (int c = 0; c < 4; c++) {
			for (int i = 0; i < n; i++) {
				int te = tmp[i], from = BannData.OXY(te);
				int cls = from == ou && ou != 0 ? 0 : from < 11 ? 3 : bann.bann[BannData.NXY(te)] != 0 ? 1 : 2;
				if (cls != c) {
					continue;
				}
				bann.Susumeru(teban, te);
				if (!bann.IsOute(teban)) {
					out[k++] = te;
				}
				bann.Modosu();
			}
		}
		return k;
	}

	/* 攻め方 teban: 王手の連続で d 手以内に詰むか (ply==0 なら tumeTe に初手) */
	private boolean Attack(int teban, int d, int ply)
	{
		if ((++nodes & 255) == 0) {
			CheckTime();
		}
		if (abort || ply >= MAXPLY - 1) {
			return false;
		}
		long h = Hash(teban);
		int idx = tjiki.Find(h);
		if (idx >= 0 && tjiki.v1[idx] <= d) {
			if (ply == 0) {
				tumeTe = tjiki.te[idx];
			}
			return true;
		}
		if (idx >= 0 && tjiki.v2[idx] >= d) {
			return false;
		}
		int[] m = mv[ply], s = sc[ply];
		int n = bann.GenerateMoves(teban, m), k = 0, win = 0;
		for (int i = 0; i < n && win == 0; i++) {
			int te = m[i];
			bann.Susumeru(teban, te);
			if (!bann.IsOute(teban) && bann.IsOute(-teban)) {
				int e = Legal(-teban, mv[ply + 1]);
				if (e == 0 && te >= 128) {
					win = te;
				} else if (e > 0 && d >= 3) {
					m[k] = te;
					s[k++] = idx >= 0 && te == tjiki.te[idx] ? -1 : e;
				}
			}
			bann.Modosu();
		}
		for (int i = 0; i < k && win == 0; i++) {
			for (int j = i + 1; j < k; j++) {
				if (s[j] < s[i]) {
					int t = s[j];
					s[j] = s[i];
					s[i] = t;
					t = m[j];
					m[j] = m[i];
					m[i] = t;
				}
			}
			int te = m[i];
			bann.Susumeru(teban, te);
			if (Defence(-teban, d - 1, ply + 1)) {
				win = te;
			}
			bann.Modosu();
		}
		if (abort) {
			return false;
		}
		idx = tjiki.Put(h, 999, -1);
		if (win == 0) {
			tjiki.v2[idx] = Math.max(tjiki.v2[idx], d);
			return false;
		}
		tjiki.v1[idx] = d;
		tjiki.te[idx] = win;
		if (ply == 0) {
			tumeTe = win;
		}
		return true;
	}

	/* 受け方 teban (王手されている): 全ての応手が d 手以内に詰むか。紐のない合駒 (無駄合い) は手数に数えない */
	private boolean Defence(int teban, int d, int ply)
	{
		int[] m = mv[ply];
		int n = Legal(teban, m), s = BannData.POS(teban);
		for (int i = 0; i < n; i++) {
			int te = m[i], to = BannData.NXY(te);
			bann.Susumeru(teban, te);
			boolean ok = Attack(-teban, BannData.OXY(te) < 11 && bann.kikinum[s][to] + bann.kikinum2[s][to] == 0 ? d + 1 : d - 1, ply + 1);
			bann.Modosu();
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/* 最短の詰み手数 (なければ 0) */
	private int Mate(int teban, int maxdepth, int ply)
	{
		for (int d = 1; d <= maxdepth && !abort; d += 2) {
			if (Attack(teban, d, ply)) {
				return d;
			}
		}
		return 0;
	}

	/* 詰将棋: 攻め方 teban の maxdepth 手以内の詰みの初手 (なければ 0) */
	public int TumeSolve(int teban, int maxdepth)
	{
		stopflag = false;
		abort = false;
		deadline = Long.MAX_VALUE;
		tumeTe = 0;
		return Mate(teban, maxdepth, 0) > 0 ? tumeTe : 0;
	}

	/* 詰将棋の受け: 王手された teban の最も長く逃れる応手。tumeResult = その後も詰みがある */
	public int TumeDefence(int teban, int maxdepth)
	{
		stopflag = false;
		abort = false;
		deadline = Long.MAX_VALUE;
		int[] rm = new int[600];
		int n = Legal(teban, rm), best = 0, bl = -1, s = BannData.POS(teban);
		tumeResult = true;
		for (int i = 0; i < n; i++) {
			int te = rm[i], to = BannData.NXY(te);
			bann.Susumeru(teban, te);
			boolean drop = BannData.OXY(te) < 11, muda = drop && bann.kikinum[s][to] + bann.kikinum2[s][to] == 0;
			int len = Mate(-teban, maxdepth, 1);
			bann.Modosu();
			if (len == 0) {
				tumeResult = false;
				return te;
			}
			len = len * 2 - (muda ? 4 : 0) - (drop ? 1 : 0);
			if (len > bl) {
				bl = len;
				best = te;
			}
		}
		return best;
	}
}
