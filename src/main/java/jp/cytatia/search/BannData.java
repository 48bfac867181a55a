/*
 * Holds one shogi position and the rules that apply to it. The state is a 128-cell board indexed
 * x*10+y, hand counts per side, each side's piece squares, and per-square attack counts and
 * attacker squares, split into one-step and sliding attacks. Refresh rebuilds the piece lists and
 * attacks from bann and motidata after every change, and IsOute, IsTumi and SetSibariArray rely on
 * them. Susumeru pushes four ints per move and Modosu pops them, so moves must be undone in
 * reverse order.
 */
package jp.cytatia.search;

import java.util.Arrays;

/**
 * 局面 (盤・持ち駒・駒の位置・利き) と将棋のルール
 * 升目 x*10+y (x,y 1..9)、先手(1)は y=1 の方向へ進む。後手(-1)の駒は負。
 * 手 te = from*128+to (+0x8000 成り)、打つ手は from = 持ち駒番号 0..6 (歩香桂銀金角飛)。
 */
public class BannData
{
	/**
	 * Maps a drop move's hand slot 0..6 to the kind used on the board and in motidata. Gold is
	 * kind 13 at slot 4, so kinds 5 and 6 sit at slots 5 and 6.
	 */
	public static final int[] DROP_KIND = { 1, 2, 3, 4, 13, 5, 6 };

	public static class KomaIn
	{
		/**
		 * komanum[k] counts the pieces of kind k and komapos[k] lists their squares;
		 * komapos[14][0] is the king's square, or 0 when there is no king.
		 */
		public int[] komanum = new int[16];
		public int[][] komapos = new int[16][40];
	}

	/**
	 * Only x*10+y with x and y in 1..9 are board squares; every other index is padding and stays
	 * 0.
	 */
	public int[] bann = new int[128];
	/**
	 * motidata[side][kind] counts pieces in hand by board kind, so gold is stored at index 13.
	 */
	public int[][] motidata = new int[2][16];
	public KomaIn[] komain = { new KomaIn(), new KomaIn() };
	/* 利きの数 kikinum:一歩ずつの利き kikinum2:飛び駒の利き */
	public int[][] kikinum = new int[2][128];
	public int[][] kikinum2 = new int[2][128];
	/* 利いている駒の位置 [side][pos*10+i] */
	private int[][] kikiplace = new int[2][1280];
	/**
	 * For i below kikinum[s][sq], entry sq*10+i holds an attacker's square; the 1280 entries cover
	 * sq*10+9 for every index up to 127.
	 */
	private int[][] kikiplace2 = new int[2][1280];
	/**
	 * The number of pinned pieces per side, set by SetSibariArray.
	 */
	private int[] sibari = new int[2];
	/* 戻すための記録 te, teban, 取った駒, 動かした駒 */
	private int[] stack = new int[4 * 1024];
	/**
	 * Susumeru doubles the stack before a push would overrun it, and sp always moves in steps of
	 * 4.
	 */
	private int sp = 0;
	/**
	 * Move buffer for IsTumi; GenerateMoves writes into it without a bounds check, so it must hold
	 * every move generated for one side.
	 */
	private int[] tumibuf = new int[600];
	/**
	 * The squares where a non-king move could answer a single check; IsTumi rebuilds it on each
	 * call.
	 */
	private boolean[] target = new boolean[128];

	/* 方向: 上 下 左 右 左上 右上 左下 右下 桂(上) 桂(下) */
	private static final int[] DX = { 0, 0, -1, 1, -1, 1, -1, 1, -1, 1, -1, 1 };
	/**
	 * Indices 0..7 are the eight king directions and 8..11 are knight jumps, two upward and two
	 * downward. Up is dy -1, toward y 1, where the first player advances.
	 */
	private static final int[] DY = { -1, 1, 0, 0, -1, -1, 1, 1, -2, -2, 2, 2 };
	/**
	 * FLIP mirrors a direction top to bottom, which turns a first-player table into the second
	 * player's. REV gives the opposite of each of the first eight directions, for example 4
	 * (up-left) and 7 (down-right).
	 */
	private static final int[] FLIP = { 1, 0, 2, 3, 6, 7, 4, 5, 10, 11, 8, 9 };
	private static final int[] REV = { 1, 0, 3, 2, 7, 6, 5, 4 };
	/**
	 * NEXT[d][sq] is the square one step from sq in direction d, or 0 off the board, so a walk
	 * that stops at 0 stops at the edge.
	 */
	private static final int[][] NEXT = new int[12][128];
	/* [side POS][kind] 先手の向きで定義し、後手は上下を反転 */
	private static final int[][][] STEP = new int[2][15][];
	/**
	 * Only the first player's rows are written out here; the second player's rows are FLIP images
	 * built in the static block.
	 */
	private static final int[][][] SLIDE = new int[2][15][];

	static {
		for (int sq = 11; sq <= 99; sq++) {
			for (int d = 0; d < 12; d++) {
				int x = sq / 10 + DX[d], y = sq % 10 + DY[d];
				// The sq % 10 != 0 test skips padding indices such as 20 and 30, whose entries
				// stay 0.
				if (sq % 10 != 0 && x >= 1 && x <= 9 && y >= 1 && y <= 9) {
					NEXT[d][sq] = x * 10 + y;
				}
			}
		}
		// The tables give each kind its moves. Kind 1 steps up, 2 slides up, 3 jumps as a knight,
		// and 4 steps forward and diagonally. Kind 5 slides diagonally and 6 slides orthogonally.
		// Kinds 7..10 and 13 move like gold, 11 slides diagonally and also steps orthogonally, 12
		// slides orthogonally and also steps diagonally, and 14 steps in all eight directions.
		int[] n = {}, kin = { 0, 1, 2, 3, 4, 5 }, orth = { 0, 1, 2, 3 }, diag = { 4, 5, 6, 7 };
		STEP[0] = new int[][] { n, { 0 }, n, { 8, 9 }, { 0, 4, 5, 6, 7 }, n, n, kin, kin, kin, kin, orth, diag, kin,
			{ 0, 1, 2, 3, 4, 5, 6, 7 } };
		SLIDE[0] = new int[][] { n, n, { 0 }, n, n, diag, orth, n, n, n, n, diag, orth, n, n };
		for (int k = 0; k < 15; k++) {
			STEP[1][k] = new int[STEP[0][k].length];
			for (int i = 0; i < STEP[0][k].length; i++) {
				STEP[1][k][i] = FLIP[STEP[0][k][i]];
			}
			SLIDE[1][k] = new int[SLIDE[0][k].length];
			for (int i = 0; i < SLIDE[0][k].length; i++) {
				SLIDE[1][k][i] = FLIP[SLIDE[0][k][i]];
			}
		}
	}

	public BannData()
	{
	}

	/**
	 * Side index: 0 for teban 1, and 1 for every other value, not just -1.
	 */
	public static int POS(int t)
	{
		return t == 1 ? 0 : 1;
	}

	/**
	 * The side index of the opponent of t.
	 */
	public static int RPOS(int t)
	{
		return POS(-t);
	}

	/**
	 * Masking with 0x7fff drops the promotion bit before the division. For example, te = 77*128+76
	 * with 0x8000 set gives 77 here and 76 from NXY.
	 */
	public static int OXY(int te)
	{
		return (te & 0x7fff) / 128;
	}

	/**
	 * The destination fits in the low 7 bits, since no square exceeds 99.
	 */
	public static int NXY(int te)
	{
		return te & 0x7f;
	}

	/* 初期配置 teai 0 平手 1 香落ち 2 角落ち 3 飛車落ち 4 二枚落ち 5 四枚落ち 6 六枚落ち (後手が落とす) */
	public void BannSyoki(int teai)
	{
		// The back-rank kinds from x=1 to x=9: lance, knight, silver, gold, king, then the same
		// pieces mirrored.
		int[] row = { 2, 3, 4, 13, 14, 13, 4, 3, 2 };
		// 11 and 91 hold lances, 21 and 81 knights, 22 the bishop and 82 the rook, so teai 5, for
		// example, clears both major pieces and both lances.
		int[][] ochi = { {}, { 11 }, { 22 }, { 82 }, { 22, 82 }, { 22, 82, 11, 91 }, { 22, 82, 11, 91, 21, 81 } };
		Arrays.fill(bann, 0);
		for (int x = 1; x <= 9; x++) {
			bann[x * 10 + 9] = row[x - 1];
			bann[x * 10 + 1] = -row[x - 1];
			bann[x * 10 + 7] = 1;
			bann[x * 10 + 3] = -1;
		}
		bann[88] = 5;
		bann[28] = 6;
		bann[22] = -5;
		bann[82] = -6;
		// A teai outside 1..6 gives the even setup.
		if (teai > 0 && teai < ochi.length) {
			for (int p : ochi[teai]) {
				bann[p] = 0;
			}
		}
		Arrays.fill(motidata[0], 0);
		Arrays.fill(motidata[1], 0);
		// The undo history is dropped, so Modosu cannot go back past a new setup.
		sp = 0;
		Refresh();
	}

	public void copyBoard(int[] b, int[] moti0, int[] moti1)
	{
		System.arraycopy(b, 0, bann, 0, 128);
		Arrays.fill(motidata[0], 0);
		Arrays.fill(motidata[1], 0);
		// At most 16 counts are copied from each hand array; a shorter array leaves the remaining
		// counts at 0.
		System.arraycopy(moti0, 0, motidata[0], 0, Math.min(16, moti0.length));
		System.arraycopy(moti1, 0, motidata[1], 0, Math.min(16, moti1.length));
		sp = 0;
		Refresh();
	}

	/* 駒の位置と利きを作り直す */
	private void Refresh()
	{
		for (int s = 0; s < 2; s++) {
			Arrays.fill(kikinum[s], 0);
			Arrays.fill(kikinum2[s], 0);
			Arrays.fill(komain[s].komanum, 0);
			// The king slot is cleared explicitly because resetting the counts would leave a stale
			// square when a side has no king, and IsOute reads komapos[14][0] directly.
			komain[s].komapos[14][0] = 0;
		}
		for (int sq = 11; sq <= 99; sq++) {
			int p = bann[sq];
			if (p == 0) {
				continue;
			}
			// s is the owner and k the kind seen from the owner's side; for example, -6 gives s 1
			// and k 6.
			int s = p > 0 ? 0 : 1, k = p > 0 ? p : -p;
			KomaIn ki = komain[s];
			ki.komapos[k][ki.komanum[k]++] = sq;
			int[] kn = kikinum[s], kp = kikiplace[s];
			// One-step attacks are counted on squares holding the side's own pieces too, so the
			// counts also express protection.
			for (int d : STEP[s][k]) {
				int t = NEXT[d][sq];
				if (t != 0) {
					kp[t * 10 + kn[t]++] = sq;
				}
			}
			kn = kikinum2[s];
			kp = kikiplace2[s];
			// A sliding attack covers each empty square and the first occupied one, then stops.
			// For example, a first-player rook on 28 with a piece on 25 attacks 27, 26 and 25
			// upward.
			for (int d : SLIDE[s][k]) {
				int[] nx = NEXT[d];
				for (int t = nx[sq]; t != 0; t = nx[t]) {
					kp[t * 10 + kn[t]++] = sq;
					if (bann[t] != 0) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Drops the side and turns promoted kinds 7..12 back into 1..6, so a captured piece enters the
	 * hand as its base kind; other kinds, such as 13, are unchanged.
	 */
	private static int Base(int k)
	{
		if (k < 0) {
			k = -k;
		}
		return (k >= 7 && k <= 12) ? k - 6 : k;
	}

	public void Susumeru(int teban, int te)
	{
		int cap = 0, koma = 0;
		// The stack doubles before a push would overrun it.
		if (sp + 4 > stack.length) {
			stack = Arrays.copyOf(stack, stack.length * 2);
		}
		if (te != 0) {
			int from = OXY(te), to = NXY(te);
			// A from value below 11 marks a drop, and from is then the hand slot.
			if (from < 11) {
				koma = DROP_KIND[from] * teban;
				motidata[POS(teban)][DROP_KIND[from]]--;
			} else {
				koma = bann[from];
				bann[from] = 0;
			}
			cap = bann[to];
			if (cap != 0) {
				// A captured piece joins the mover's hand as its base kind; for example, capturing
				// -9 adds one to kind 3.
				motidata[POS(teban)][Base(cap)]++;
			}
			// Promotion adds 6 in the mover's sign, so a first-player 4 becomes 10 and a
			// second-player -4 becomes -10.
			bann[to] = (te & 0x8000) != 0 ? koma + 6 * teban : koma;
		}
		// A te of 0 still pushes a record, so every Susumeru pairs with exactly one Modosu; the
		// board and attacks stay as they were.
		stack[sp++] = te;
		stack[sp++] = teban;
		stack[sp++] = cap;
		stack[sp++] = koma;
		if (te != 0) {
			Refresh();
		}
	}

	public void Modosu()
	{
		if (sp == 0) {
			return;
		}
		// The values are popped in the reverse of their push order.
		int koma = stack[--sp], cap = stack[--sp], teban = stack[--sp], te = stack[--sp];
		if (te == 0) {
			return;
		}
		int from = OXY(te), to = NXY(te);
		// The captured piece leaves the hand and returns to the destination. koma, saved before
		// any promotion, goes back to from; for a drop, it goes back to the hand instead.
		if (cap != 0) {
			motidata[POS(teban)][Base(cap)]--;
		}
		bann[to] = cap;
		if (from < 11) {
			motidata[POS(teban)][DROP_KIND[from]]++;
		} else {
			bann[from] = koma;
		}
		Refresh();
	}

	private static boolean InZone(int teban, int sq)
	{
		// The promotion zone is y 1..3 for the first player and y 7..9 otherwise.
		return teban == 1 ? sq % 10 <= 3 : sq % 10 >= 7;
	}

	/* 行き所のない駒 (kind は先手から見た種類) */
	static boolean IsDead(int teban, int k, int sq)
	{
		// y is counted from the mover's far edge, so for the second player square 59 gives y 1.
		int y = teban == 1 ? sq % 10 : 10 - sq % 10;
		// Kinds 1 and 2 cannot move from the last rank, and kind 3 cannot move from the last two
		// ranks.
		return ((k == 1 || k == 2) && y == 1) || (k == 3 && y <= 2);
	}

	private boolean CanReach(int from, int to)
	{
		// Checks only the movement tables of the piece on from; the contents of to and whose turn
		// it is are left to the caller.
		int p = bann[from], s = p > 0 ? 0 : 1, k = p > 0 ? p : -p;
		for (int d : STEP[s][k]) {
			if (NEXT[d][from] == to) {
				return true;
			}
		}
		for (int d : SLIDE[s][k]) {
			int[] nx = NEXT[d];
			for (int t = nx[from]; t != 0; t = nx[t]) {
				if (t == to) {
					return true;
				}
				if (bann[t] != 0) {
					break;
				}
			}
		}
		return false;
	}

	/*
	 * full=false: 駒がその手を指せるか (自玉の安全は見ない。行き所のない不成は、画面側が後で成りを
	 * 付けるので受け付ける)。full=true: 完全に合法か。
	 */
	public boolean IsEnable(int teban, int te, boolean full)
	{
		int from = OXY(te), to = NXY(te), k;
		boolean nari = (te & 0x8000) != 0;
		// te <= 0 rejects the null move, and the sign test rejects landing on one of the mover's
		// own pieces.
		if (te <= 0 || !isbannai(to) || bann[to] * teban > 0) {
			return false;
		}
		if (from < 11) {
			// Hand slots above 6, promoting drops and drops on occupied squares are refused.
			if (from > 6 || nari || bann[to] != 0) {
				return false;
			}
			k = DROP_KIND[from];
			if (motidata[POS(teban)][k] == 0 || IsDead(teban, k, to)) {
				return false;
			}
			if (k == 1) {
				for (int y = 1; y <= 9; y++) {
					// A square whose value equals teban holds an unpromoted pawn of the mover, so
					// finding one anywhere in the file refuses the drop.
					if (bann[to / 10 * 10 + y] == teban) {
						return false; // 二歩
					}
				}
			}
		} else {
			if (!isbannai(from) || bann[from] * teban <= 0 || !CanReach(from, to)) {
				return false;
			}
			k = bann[from] * teban;
			if (nari) {
				// Promotion needs an unpromoted kind 1..6 with either end of the move in the zone,
				// so gold (13) and the king can never promote.
				if (k > 6 || !(InZone(teban, from) || InZone(teban, to))) {
					return false;
				}
			} else if (full && IsDead(teban, k, to)) {
				return false;
			}
		}
		if (!full) {
			return true;
		}
		// Legality is tested by playing the move, asking IsOute for the mover and then undoing it,
		// which rebuilds the attacks twice.
		Susumeru(teban, te);
		boolean ok = !IsOute(teban);
		Modosu();
		return ok;
	}

	public boolean IsOute(int teban)
	{
		int s = POS(teban), ou = komain[s].komapos[14][0];
		// With no king (ou 0), the side is never in check.
		return ou != 0 && kikinum[1 - s][ou] + kikinum2[1 - s][ou] > 0;
	}

	/* 王手されていて、逃げる手 (玉の移動・王手駒を取る・合駒) がない */
	public boolean IsTumi(int teban)
	{
		if (!IsOute(teban)) {
			return false;
		}
		int s = POS(teban), e = 1 - s, ou = komain[s].komapos[14][0];
		Arrays.fill(target, false);
		// With exactly one checker, target marks its square and, for a sliding check, the squares
		// between it and the king. With two or more checkers, target stays empty, so only king
		// moves are tried.
		if (kikinum[e][ou] + kikinum2[e][ou] == 1) {
			int c = kikinum[e][ou] == 1 ? kikiplace[e][ou * 10] : kikiplace2[e][ou * 10];
			target[c] = true;
			// off is the unit step from the king toward the checker; for example, king 51 and
			// checker 55 give off 1, which marks 52, 53 and 54.
			int off = Integer.signum(c / 10 - ou / 10) * 10 + Integer.signum(c % 10 - ou % 10);
			for (int t = ou + off; kikinum2[e][ou] == 1 && t != c; t += off) {
				target[t] = true;
			}
		}
		int n = GenerateMoves(teban, tumibuf);
		for (int i = 0; i < n; i++) {
			int te = tumibuf[i];
			// Moves that neither move the king nor end on a target square cannot answer the check,
			// so they are skipped before the costly play-and-test.
			if (OXY(te) != ou && !target[NXY(te)]) {
				continue;
			}
			Susumeru(teban, te);
			boolean ok = !IsOute(teban);
			Modosu();
			// Any move that leaves the king out of check means the position is not mate.
			if (ok) {
				return false;
			}
		}
		return true;
	}

	private int AddMove(int teban, int k, int from, int t, int[] out, int n)
	{
		int te = from * 128 + t;
		// For kinds 1..6 touching the zone, the promoting move is added first. The plain move is
		// left out only when the piece could not move afterwards, for example a pawn reaching y 1.
		if (k <= 6 && (InZone(teban, from) || InZone(teban, t))) {
			out[n++] = te | 0x8000;
			if (IsDead(teban, k, t)) {
				return n;
			}
		}
		out[n++] = te;
		return n;
	}

	/* 指し手生成 (自玉の安全は見ない。二歩・行き所のない駒は除く) */
	public int GenerateMoves(int teban, int[] out)
	{
		int n = 0, s = POS(teban);
		for (int from = 11; from <= 99; from++) {
			// k is the kind from the mover's side; a zero or negative value skips empty squares
			// and enemy pieces.
			int k = bann[from] * teban;
			if (k <= 0) {
				continue;
			}
			for (int d : STEP[s][k]) {
				int t = NEXT[d][from];
				if (t != 0 && bann[t] * teban <= 0) {
					n = AddMove(teban, k, from, t, out, n);
				}
			}
			for (int d : SLIDE[s][k]) {
				int[] nx = NEXT[d];
				// A slide stops before one of the mover's own pieces, and after the first enemy
				// piece, which it may capture.
				for (int t = nx[from]; t != 0 && bann[t] * teban <= 0; t = nx[t]) {
					n = AddMove(teban, k, from, t, out, n);
					if (bann[t] != 0) {
						break;
					}
				}
			}
		}
		int[] m = motidata[s];
		// The drop scan is skipped when every droppable kind has a hand count of zero.
		if (m[1] + m[2] + m[3] + m[4] + m[5] + m[6] + m[13] == 0) {
			return n;
		}
		for (int x = 1; x <= 9; x++) {
			boolean fu = false;
			for (int y = 1; y <= 9; y++) {
				// fu marks a file that already has an unpromoted pawn of the mover, which bars any
				// pawn drop in that file.
				fu |= bann[x * 10 + y] == teban;
			}
			for (int y = 1; y <= 9; y++) {
				int t = x * 10 + y;
				if (bann[t] != 0) {
					continue;
				}
				for (int i = 0; i < 7; i++) {
					int k = DROP_KIND[i];
					if (m[k] > 0 && !(k == 1 && fu) && !IsDead(teban, k, t)) {
						// Drops are encoded as slot*128+to using the hand slot, not the board
						// kind.
						out[n++] = i * 128 + t;
					}
				}
			}
		}
		return n;
	}

	/* 各手番に、玉と敵の飛び駒の間で動けない駒 (ピン) があるか調べる */
	public void SetSibariArray()
	{
		for (int s = 0; s < 2; s++) {
			sibari[s] = 0;
			int ou = komain[s].komapos[14][0], teban = s == 0 ? 1 : -1;
			if (ou == 0) {
				continue;
			}
			// From the king, each of the eight directions finds the first piece on the ray. If
			// that piece belongs to the king's side, the next piece beyond it is tested for an
			// enemy slider.
			for (int d = 0; d < 8; d++) {
				int[] nx = NEXT[d];
				int t = nx[ou];
				while (t != 0 && bann[t] == 0) {
					t = nx[t];
				}
				// Empty rays and rays whose first piece is an enemy are skipped.
				if (t == 0 || bann[t] * teban < 0) {
					continue;
				}
				int t2 = nx[t];
				while (t2 != 0 && bann[t2] == 0) {
					t2 = nx[t2];
				}
				if (t2 != 0 && bann[t2] * teban < 0) {
					// A pin is counted only when the enemy piece slides in the reverse direction,
					// back toward the king. For example, an enemy rook behind one friendly piece
					// on the king's file counts, but a bishop in the same place does not.
					for (int d2 : SLIDE[1 - s][bann[t2] < 0 ? -bann[t2] : bann[t2]]) {
						if (d2 == REV[d]) {
							sibari[s]++;
						}
					}
				}
			}
		}
	}

	public int getexistsibari(int side)
	{
		return sibari[side];
	}

	public int getbann(int i)
	{
		return bann[i];
	}

	/**
	 * x and y come from the x*10+y encoding, so square 58 gives x 5 and y 8.
	 */
	public int getbannx(int pos)
	{
		return pos / 10;
	}

	public int getbanny(int pos)
	{
		return pos % 10;
	}

	public int getmotidata(int side, int kind)
	{
		return motidata[side][kind];
	}

	public int getkomap(int side, int kind, int i)
	{
		return komain[side].komapos[kind][i];
	}

	public int getkikinum(int side, int pos)
	{
		return kikinum[side][pos];
	}

	/**
	 * Reads slot i of the 10 kept for each square; only slots with i below getkikinum hold values
	 * for the current position.
	 */
	public int getkikiplace(int side, int pos, int i)
	{
		return kikiplace[side][pos * 10 + i];
	}

	public int getkikinum2(int side, int pos)
	{
		return kikinum2[side][pos];
	}

	public int getkikiplace2(int side, int pos, int i)
	{
		return kikiplace2[side][pos * 10 + i];
	}

	/* 盤上なら true */
	public boolean isbannai(int p)
	{
		// Rejects padding indices with y 0, such as 20, and anything outside 11..99.
		return p >= 11 && p <= 99 && p % 10 != 0;
	}
}
