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

		/* 2 つずつの組: 新しく入れる局面は組の後ろへ、前の局面は組の前へ */
		int Find(long h)
		{
			// The bucket start is even and at most length - 2, so i + 1 stays in range. The table
			// length must be at least 2.
			int i = (int) ((h >>> 1) % (key.length - 1)) & ~1;
			return key[i] == h ? i : key[i + 1] == h ? i + 1 : -1;
		}

		int Put(long h)
		{
			int i = Find(h);
			if (i < 0) {
				// On a miss the back entry moves to the front, dropping the old front entry, and
				// the new hash takes the back.
				i = ((int) ((h >>> 1) % (key.length - 1)) & ~1) + 1;
				key[i - 1] = key[i];
				te[i - 1] = te[i];
				v1[i - 1] = v1[i];
				v2[i - 1] = v2[i];
				key[i] = h;
			}
			return i;
		}
	}

	static final int INF = 1 << 28, MATE = 1000000, MAXPLY = 128, QMAX = 10, TUME_TIME = 5000, DEF_TIME = 2000, SLICE = 1000;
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
	private EvalS eval;
	private int[][] mv = new int[MAXPLY + 1][600], sc = new int[MAXPLY + 1][600], killer;
	private int[] tmp = new int[600];
	private boolean[] target = new boolean[128];
	private Random rand = new Random();
	private long deadline;
	private long[][] hs = new long[MAXPLY + 1][600];
	private int nodes, tumeTe, lpn, ldn;
	private boolean abort;

	/* 探索データベース, 詰み探索データベース, キラー手 の大きさ */
	public Search(BannData bann, Debug debug, KihuList kihu, int jikiSize, int tumeJikiSize, int killerSize)
	{
		this.bann = bann;
		this.kihu = kihu;
		eval = new EvalS(bann);
		jiki = new Jiki(jikiSize);
		tjiki = new Jiki(tumeJikiSize);
		killer = new int[killerSize][2];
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

	/* 手 te を指した後の局面のハッシュ (指す前に計算) */
	private long Next(long h, int teban, int te)
	{
		int from = BannData.OXY(te), to = BannData.NXY(te), s = BannData.POS(teban), cap = bann.bann[to], k;
		// Flips the side to move, matching Hash, which adds ZT only when teban is not 1.
		h ^= ZT;
		if (from < 11) {
			k = BannData.DROP_KIND[from];
			int c = bann.motidata[s][k];
			h ^= ZM[s][k * 20 + Math.min(c, 19)] ^ ZM[s][k * 20 + Math.min(c - 1, 19)];
			// DROP_KIND is unsigned, so the kind is signed by teban for the board key.
			k *= teban;
		} else {
			k = bann.bann[from];
			h ^= ZB[k + 14][from];
		}
		if (cap != 0) {
			// A captured kind of 7..12 goes to hand as kind - 6; e.g. capturing -8 adds one to
			// hand kind 2.
			int b = Math.abs(cap) > 6 && Math.abs(cap) < 13 ? Math.abs(cap) - 6 : Math.abs(cap), c = bann.motidata[s][b];
			h ^= ZB[cap + 14][to] ^ ZM[s][b * 20 + Math.min(c, 19)] ^ ZM[s][b * 20 + Math.min(c + 1, 19)];
		}
		// The promotion bit 0x8000 turns kind k into k + 6 * teban.
		return h ^ ZB[k + ((te & 0x8000) != 0 ? 6 * teban : 0) + 14][to];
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
			// A capture scores 1000 + 4 × the taken value, minus the mover's value for board moves
			// (te ≥ 1408). Promotions add 300 and killers 500; the table move outranks all.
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
		// Leaves QMAX plies for QS so that mv[ply] stays within MAXPLY + 1 rows.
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
			// v2 holds depth * 4 plus a bound flag (0 exact, 1 lower, 2 upper); e.g. a fail-high
			// at depth 3 stores 13.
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
						// The board is restored here, so an empty to square means a non-capture;
						// only non-captures become killers.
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
			// Mated; being mated later scores higher. Not stored in the table.
			return -MATE + ply;
		}
		idx = jiki.Put(h);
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
		// In check there is no stand-pat, except at QMAX.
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
				// Outside check, moves giving 千日手 are used only if nothing else is legal.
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
			// Noise is drawn once per root move and travels with it.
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
		if (lv >= 3) {
			/* 詰みがあれば詰ます */
			deadline = start + TIME[lv] / 4;
			if (Mate(teban, lv * 2 - 3, 0) > 0) {
				return tumeTe;
			}
			abort = false;
			deadline = start + TIME[lv];
		}
		for (int depth = 1; depth <= DEPTH[lv]; depth++) {
			int alpha = -MATE * 2, bi = -1;
			for (int i = 0; i < n; i++) {
				bann.Susumeru(teban, rm[i]);
				// A child beta of noise[i] - alpha lets the child cut off once this move, with its
				// noise added, cannot beat alpha.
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
			// The best move goes to the front and the others keep their order, so the next depth
			// searches it first.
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

	/* 手番 teban の合法手 (打ち歩詰めも含む) を out へ: 玉の移動, 駒を取る手, 他, 打つ手 の順。one: 一つ見つかれば終わり */
	private int Legal(int teban, int[] out, boolean one)
	{
		int k = 0, s = BannData.POS(teban), e = 1 - s, ou = bann.komain[s].komapos[14][0];
		boolean oute = bann.IsOute(teban);
		if (oute) {
			/* 王手: 玉以外は王手した駒を取るか間に入る手だけ */
			Arrays.fill(target, false);
			// Capturing or interposing only helps against a single checker. Against two checkers
			// target stays empty and only king moves pass.
			if (bann.kikinum[e][ou] + bann.kikinum2[e][ou] == 1) {
				int c = bann.kikinum[e][ou] == 1 ? bann.getkikiplace(e, ou, 0) : bann.getkikiplace2(e, ou, 0);
				int off = Integer.signum(c / 10 - ou / 10) * 10 + Integer.signum(c % 10 - ou % 10);
				int[] m = bann.motidata[s];
				// Only a long-range check (kikinum2) has squares in between. Otherwise t starts at
				// c and only the checker is marked.
				for (int t = bann.kikinum2[e][ou] == 1 ? ou + off : c; t != c; t += off) {
					target[t] = true;
					if (one && m[4] + m[5] + m[6] + m[13] > 0) {
						return 1; /* 銀金角飛の合駒は必ず打てる */
					}
				}
				target[c] = true;
			}
			for (int i = 0; one && i < 8; i++) {
				/* 玉の逃げ道 */
				int t = ou + KING[i];
				if (bann.isbannai(t) && bann.bann[t] * teban <= 0 && bann.kikinum[e][t] + bann.kikinum2[e][t] == 0) {
					bann.Susumeru(teban, ou * 128 + t);
					boolean ok = !bann.IsOute(teban);
					bann.Modosu();
					if (ok) {
						return 1;
					}
				}
			}
		}
		int n = bann.GenerateMoves(teban, tmp);
		for (int c = 0; c < 4; c++) {
			for (int i = 0; i < n; i++) {
				int te = tmp[i], from = BannData.OXY(te);
				// The classes are 0 king move, 1 capture, 2 other, 3 drop, and are emitted in that
				// order. ou 0 means no king.
				int cls = from == ou && ou != 0 ? 0 : from < 11 ? 3 : bann.bann[BannData.NXY(te)] != 0 ? 1 : 2;
				if (cls != c || (oute && cls > 0 && !target[BannData.NXY(te)])) {
					continue;
				}
				if (cls < 3) {
					/* 打つ手で自玉に王手は掛からない */
					bann.Susumeru(teban, te);
					boolean ok = !bann.IsOute(teban);
					bann.Modosu();
					if (!ok) {
						continue;
					}
				}
				out[k++] = te;
				if (one) {
					return k;
				}
			}
		}
		return k;
	}

	static final int[] KING = { -11, -10, -9, -1, 1, 9, 10, 11 };
	/* 先手から見た一歩の利き ((dx+1)*3+dy+1 のビット、dy<0 が前) と飛ぶ利き */
	static final int[] STEPM = { 0, 8, 0, 0, 333, 0, 0, 235, 235, 235, 235, 170, 325, 235, 495 },
		SLIDEM = { 0, 0, 8, 0, 0, 325, 170, 0, 0, 0, 0, 325, 170, 0, 0 };

	/* teban の駒 k が a から b に利くか (from は空いたものとみる) */
	private boolean Kiku(int a, int k, int teban, int b, int from)
	{
		// dy is flipped by teban so negative dy is forward for both sides.
		int dx = b / 10 - a / 10, dy = (b % 10 - a % 10) * teban, ax = Math.abs(dx), ay = Math.abs(dy);
		if (k == 3) {
			// Kind 3 moves two forward and one across, which the 3x3 mask cannot hold.
			return dy == -2 && ax == 1;
		}
		// The bit index (dx+1)*3+dy+1 runs 0..8; e.g. dx 0, dy -1 is bit 3.
		if (ax <= 1 && ay <= 1 && (STEPM[k] >> ((dx + 1) * 3 + dy + 1) & 1) != 0) {
			return true;
		}
		int sx = Integer.signum(dx), sy = Integer.signum(dy), st = sx * 10 + sy * teban;
		if (!(dx == 0 || dy == 0 || ax == ay) || (SLIDEM[k] >> ((sx + 1) * 3 + sy + 1) & 1) == 0) {
			return false;
		}
		for (int p = a + st; p != b; p += st) {
			// from counts as empty, so a piece leaving the line does not block it.
			if (bann.bann[p] != 0 && p != from) {
				return false;
			}
		}
		return true;
	}

	/* 手 te (teban) が玉 ou への王手になるか (直接・開き王手) */
	private boolean Oute(int teban, int te, int ou)
	{
		int from = BannData.OXY(te), to = BannData.NXY(te);
		int k = from < 11 ? BannData.DROP_KIND[from] : Math.abs(bann.bann[from]) + ((te & 0x8000) != 0 ? 6 : 0);
		// Checks whether the piece gives check directly from to, promoted if the move promotes. A
		// missing king (ou 0) is never in check.
		if (ou == 0 || Kiku(to, k, teban, ou, from)) {
			return ou != 0;
		}
		int dx = from / 10 - ou / 10, dy = from % 10 - ou % 10;
		if (from < 11 || !(dx == 0 || dy == 0 || Math.abs(dx) == Math.abs(dy))) {
			return false;
		}
		int st = Integer.signum(dx) * 10 + Integer.signum(dy);
		// Discovered check: walk from the king through from. The first piece beyond from must be
		// ours and reach the king with from vacated. Stopping at to means a move along the same
		// line uncovers nothing.
		for (int p = ou + st; bann.isbannai(p) && p != to; p += st) {
			if (p != from && bann.bann[p] != 0) {
				return p > from == st > 0 && bann.bann[p] * teban > 0 && Kiku(p, Math.abs(bann.bann[p]), teban, ou, from);
			}
		}
		return false;
	}

	/* 詰み探索データベースを引く: lpn, ldn (証明数・反証数)。te の上位に深さ */
	private void Look(long h, int d)
	{
		// The upper 16 bits of te hold the depth; the lower bits hold the move.
		int i = tjiki.Find(h), ed = i < 0 ? -1 : tjiki.te[i] >>> 16;
		lpn = ldn = 1;
		if (i < 0) {
			return;
		}
		// A proof (pn 0) stored at a depth up to d also proves d, and a disproof (dn 0) stored at
		// a depth of d or more also disproves d. Open numbers are reused only at the same depth. A
		// miss leaves pn = dn = 1.
		if (tjiki.v1[i] == 0 ? ed <= d : tjiki.v2[i] == 0 ? ed >= d : ed == d) {
			lpn = tjiki.v1[i];
			ldn = tjiki.v2[i];
		}
	}

	private void Store(long h, int d, int pn, int dn, int te, int ply)
	{
		int i = tjiki.Put(h);
		tjiki.te[i] = te | d << 16;
		tjiki.v1[i] = pn;
		tjiki.v2[i] = dn;
		if (ply == 0 && pn == 0) {
			tumeTe = te;
		}
	}

	/*
	 * df-pn (深さ制限つき)。or: 攻め方 teban の手番で d 手以内の詰みを探す。受け方の手番では d は次の攻め方の残り手数。
	 * 紐のない合駒 (無駄合い) は手数に数えない。
	 */
	private void MID(long h, int teban, boolean or, int d, int thpn, int thdn, int ply)
	{
		if ((++nodes & 255) == 0) {
			CheckTime();
		}
		if (abort) {
			return;
		}
		int[] m = mv[ply], dc = sc[ply];
		// Kept per ply because the recursive call refills the arrays of deeper plies.
		long[] hc = hs[ply];
		int n = 0, s = BannData.POS(teban), ou = bann.komain[BannData.RPOS(teban)].komapos[14][0];
		if (or) {
			int k = bann.GenerateMoves(teban, m);
			for (int i = 0; i < k; i++) {
				int te = m[i];
				if (!Oute(teban, te, ou)) {
					continue;
				}
				bann.Susumeru(teban, te);
				if (!bann.IsOute(teban) && bann.IsOute(-teban)) {
					if (Legal(-teban, mv[ply + 1], true) == 0) {
						// A mating move below 128 (from square 0) is the one treated as 打ち歩詰め, so
						// it is neither stored as a proof nor kept as a child.
						if (te >= 128) {
							bann.Modosu();
							Store(h, d, 0, INF, te, ply);
							return;
						}
					} else if (d >= 3 && ply < MAXPLY - 1) {
						m[n] = te;
						dc[n] = d - 2;
						hc[n++] = Hash(-teban);
					}
				}
				bann.Modosu();
			}
		} else {
			n = Legal(teban, m, false);
			// A defender with a reply and no attacking moves left is disproven.
			if (n > 0 && (d < 1 || ply >= MAXPLY - 1)) {
				Store(h, d, INF, 0, 0, ply);
				return;
			}
			for (int i = 0; i < n; i++) {
				int te = m[i], to = BannData.NXY(te);
				// A drop on a square the defender does not cover gets d + 2, which gives back the
				// check and the drop.
				dc[i] = BannData.OXY(te) < 11 && bann.kikinum[s][to] + bann.kikinum2[s][to] == 0 ? d + 2 : d;
				// Next must run before the move is played.
				hc[i] = Next(h, teban, te);
			}
		}
		if (n == 0) {
			// An OR node with no check is disproven; an AND node with no reply is mate.
			Store(h, d, or ? INF : 0, or ? 0 : INF, 0, ply);
			return;
		}
		int thphi = or ? thpn : thdn, thdelta = or ? thdn : thpn;
		while (true) {
			int best = 0, p1 = INF, p2 = INF, bb = 0, sum = 0;
			for (int i = 0; i < n; i++) {
				Look(hc[i], dc[i]);
				int a = or ? lpn : ldn, b = or ? ldn : lpn;
				if (a < p1) {
					p2 = p1;
					p1 = a;
					best = i;
					bb = b;
				} else if (a < p2) {
					p2 = a;
				}
				// Capped so that INF children cannot overflow.
				sum = Math.min(INF, sum + b);
			}
			if (p1 >= thphi || sum >= thdelta) {
				Store(h, d, or ? p1 : sum, or ? sum : p1, m[best], ply);
				return;
			}
			// The best child runs until it passes the second-best phi (p2 + 1), or until its delta
			// would push the sum past the threshold.
			int ta = Math.min(thphi, p2 + 1), tb = Math.min(INF, thdelta - sum + bb);
			bann.Susumeru(teban, m[best]);
			MID(hc[best], -teban, !or, dc[best], or ? ta : tb, or ? tb : ta, ply + 1);
			bann.Modosu();
			if (abort) {
				return;
			}
		}
	}

	/* teban が d 手以内に詰ますことが証明できたか (時間切れは false) */
	private boolean Proven(long h, int teban, int d, int ply)
	{
		// Clears an earlier timeout; only stopflag carries over.
		abort = stopflag;
		MID(h, teban, true, d, INF, INF, ply);
		Look(h, d);
		return lpn == 0;
	}

	/* 詰みの手数 (なければ 0)。maxdepth で詰みを確かめてから、浅い方から短い詰みを探す (ply==0 なら初手を tumeTe へ) */
	private int Mate(int teban, int maxdepth, int ply)
	{
		long h = Hash(teban), end = deadline;
		// An even maxdepth drops by one, e.g. 6 becomes 5.
		maxdepth -= 1 - (maxdepth & 1);
		tumeTe = 0;
		if (maxdepth < 1 || !Proven(h, teban, maxdepth, ply)) {
			return 0;
		}
		int first = tumeTe;
		// Shorter odd depths each get SLICE ms within the overall deadline, so the first proof
		// found is the shortest.
		for (int d = 1; d < maxdepth && !stopflag; d += 2) {
			deadline = Math.min(end, System.currentTimeMillis() + SLICE);
			if (Proven(h, teban, d, ply)) {
				deadline = end;
				return d;
			}
		}
		deadline = end;
		tumeTe = first;
		return maxdepth;
	}

	/* 詰将棋: 攻め方 teban の maxdepth 手以内の詰みの初手 (なければ 0) */
	public int TumeSolve(int teban, int maxdepth)
	{
		deadline = System.currentTimeMillis() + TUME_TIME;
		return Mate(teban, maxdepth, 0) > 0 ? tumeTe : 0;
	}

	/*
	 * 詰将棋の受け: 王手された teban の応手。詰みの証明できない応手があればそれ (tumeResult = false)、
	 * 全て詰むなら最も長い応手 (tumeResult = true)。maxdepth は応手の後の攻め方の手数。
	 */
	public int TumeDefence(int teban, int maxdepth)
	{
		long end = System.currentTimeMillis() + DEF_TIME;
		int[] rm = new int[600];
		int n = Legal(teban, rm, false), best = 0, bl = -1, left = n, s = BannData.POS(teban);
		boolean[] tumi = new boolean[n];
		int md = maxdepth - (1 - (maxdepth & 1));
		tumeResult = true;
		/* 時間を倍々に割り当てて、各応手の後の詰みを調べる */
		for (int slice = 50; left > 0 && System.currentTimeMillis() < end && !stopflag; slice *= 2) {
			for (int i = 0; i < n; i++) {
				if (tumi[i]) {
					continue;
				}
				bann.Susumeru(teban, rm[i]);
				deadline = Math.min(end, System.currentTimeMillis() + slice);
				tumi[i] = md >= 1 && Proven(Hash(-teban), -teban, md, 1);
				bann.Modosu();
				if (tumi[i]) {
					left--;
				} else if (md < 1 || ldn == 0) {
					tumeResult = false;
					return rm[i];
				}
			}
		}
		for (int i = 0; i < n; i++) {
			if (!tumi[i]) {
				tumeResult = false;
				return rm[i];
			}
		}
		// The length search gets at least 500 ms even when the budget is spent.
		deadline = Math.max(end, System.currentTimeMillis() + 500);
		for (int i = 0; i < n; i++) {
			int te = rm[i], to = BannData.NXY(te);
			bann.Susumeru(teban, te);
			boolean drop = BannData.OXY(te) < 11, muda = drop && bann.kikinum[s][to] + bann.kikinum2[s][to] == 0;
			// Longer mates score higher. A drop loses 1 and an undefended drop a further 4; e.g. a
			// mate in 3 after such a drop scores 6 - 5 = 1.
			int len = Mate(-teban, md, 1) * 2 - (muda ? 4 : 0) - (drop ? 1 : 0);
			bann.Modosu();
			if (len > bl) {
				bl = len;
				best = te;
			}
		}
		return best;
	}
}
