/*
 * Keeps a game record as encoded moves and walks the shared BannData board along it, undoing or
 * replaying moves instead of storing positions. A move is origin*128 + destination, plus 0x8000
 * for a promotion; origins below 11 are drop indices into DROP_KIND, and squares are file*10 +
 * rank. play records each move with WriteKihu before advancing the board, because the KI2 text and
 * the repetition hash are taken from the position before the move. getKIFString replays the record
 * from the start and then restores the current move. Loading reads diagrams through bodLine and
 * moves through parseMove and play, then Reset fixes the start position.
 */
package jp.cytatia.search;

import java.util.Arrays;
import java.util.Locale;

/**
 * 棋譜 (対局の記録) と、その読み書き。
 *
 * kihu[1..maxtesuu] が指し手、kihu[nowtesuu] が盤 (bann) に指されている最後の手。
 * First/Prev/Next/Last は記録を残したまま bann.Modosu / Susumeru で局面を動かす。
 * Matta(n) は n 手戻して記録をそこで切る。
 *
 * 文字の形式 (すべて「正規の向き」: ▲=先手(下手)が下。isrev!=1 の記録は書くとき盤を反転する)
 * - KIF (getKIFString / LoadKIF): 普通の KIF。
 *     手合割：平手 (香落ち 角落ち 飛車落ち 二枚落ち 四枚落ち 六枚落ち。駒落ちは上手=後手が先に指す)
 *     平手・駒落ちの初形でない開始局面は、手合割の代わりに下の局面図 (後手番 の行で後手から)。
 *     先手：名前 / 後手：名前 (駒落ちは 下手：/上手：)。名前は getPlayerNameFromValue の文字
 *     (人間, 覚えたて, レベル０..レベル５) で、読むと getComputerLevelFromString で player に戻る。
 *     手数----指手---------消費時間--
 *        1 ７六歩(77)   2 同　歩(23)   3 ５五角打   4 ２二角成(88) ... 最後に まで76手
 *     読むときは 不成, 竜/王/杏/圭/全, 消費時間の欄, 投了などの終局語 (そこで終わり), 変化 (以降は読まない),
 *     # と * で始まる行を受け付ける。
 * - 局面図 (getBoardString / ReadTumeShogi、詰将棋の問題文): KIF の局面図 (BOD)。
 *     後手の持駒：飛　角　金四　歩十八      (なし: 持ち駒なし、残り全部: 盤と先手の持駒以外の全部)
 *       ９ ８ ７ ６ ５ ４ ３ ２ １
 *     +---------------------------+
 *     | ・ ・ ・ ・ ・ ・ ・v桂v香|一      (1 升 2 文字: v=後手の駒、・=空き。駒は 歩香桂銀金角飛玉と杏圭全馬龍)
 *     ... (九まで 9 行)
 *     +---------------------------+
 *     先手の持駒：金　銀
 *   詰将棋は先手 (1, 人間) が攻め方で先に指す。後手玉が要る。
 * - 勝ち切れ将棋 (ReadKatikireShogi): KIF。最後の手は人間側が指した手で、その手の前の局面が問題
 *   (呼び出し側が Prev() で一手戻す)。最後の手が後手なら記録を反転して人間側を先手 (1, 下) にする。
 * - KI2 (kihuKI2[n], 手番記号は getTriangleString): ７六歩, 同　歩, ５八金右, ２二角成, ２三銀不成, ５五角打 (打は紛らわしいときだけ)。
 */
public class KihuList
{
	public static final String NAME_PLAYER_MAN = "人間";
	public static final String NAME_COMPUTER_EASY = "覚えたて";
	public static final String NAME_COMPUTER_LV0 = "レベル０";
	public static final String NAME_COMPUTER_LV1 = "レベル１";
	public static final String NAME_COMPUTER_LV2 = "レベル２";
	public static final String NAME_COMPUTER_LV3 = "レベル３";
	public static final String NAME_COMPUTER_LV4 = "レベル４";
	public static final String NAME_COMPUTER_LV5 = "レベル５";
	/* player の値 -1..6 の順 */
	private static final String[] NAMES = { NAME_COMPUTER_EASY, NAME_PLAYER_MAN, NAME_COMPUTER_LV0, NAME_COMPUTER_LV1,
		NAME_COMPUTER_LV2, NAME_COMPUTER_LV3, NAME_COMPUTER_LV4, NAME_COMPUTER_LV5 };
	/**
	 * The index is the handicap code teai, with 0 meaning an even game; loadKIF gets the code by
	 * indexOf on the 手合割 value.
	 */
	private static final String[] TEAI = { "平手", "香落ち", "角落ち", "飛車落ち", "二枚落ち", "四枚落ち", "六枚落ち" };
	private static final String SUJI = "１２３４５６７８９", DAN = "一二三四五六七八九";
	private static final String[] KOMA = { "", "歩", "香", "桂", "銀", "角", "飛", "と", "成香", "成桂", "成銀", "馬", "龍", "金", "玉" };
	/**
	 * The index is the piece kind, so '・' at 0 is an empty square, and promoted lance, knight and
	 * silver use the one-character names 杏圭全.
	 */
	private static final String KOMA1 = "・歩香桂銀角飛と杏圭全馬龍金玉";
	private static final int[] HAND = { 6, 5, 13, 4, 3, 2, 1 };
	private static final int[] ALL = { 0, 18, 4, 4, 4, 2, 2, 0, 0, 0, 0, 0, 0, 4 };
	/**
	 * play refuses a move once nowtesuu + 2 reaches this, so a record holds at most 1098 moves.
	 */
	private static final int MAX = 1100;

	public int[] kihu = new int[MAX];
	public String[] kihuKI2 = new String[MAX];
	public int[] player = new int[2];
	/**
	 * teban is the side to move on bann (1 or -1) and flips on every Next, Prev and play. While
	 * isrev is -1 the record is stored rotated, and text output maps each square p to 110 - p.
	 */
	public int nowtesuu, maxtesuu, teban = 1, init_teban = 1, isrev = 1, teai;
	public int[] init_bann = new int[128];
	public int[][] init_motidata = new int[2][16];
	/* khash[k]: k 手目の後の局面 (盤と持ち駒) */
	private long[] khash = new long[MAX];
	private BannData bann;
	/* 局面図を読むときの作業域 */
	private int[] pb = new int[128];
	private int[][] pm = new int[2][16];
	/**
	 * The next diagram row to fill; 10 means all nine rows were read, and 1 means none were.
	 */
	private int prow;
	private boolean prest;

	public KihuList(BannData bann)
	{
		this.bann = bann;
	}

	/* 記録を空にし、今の盤を開始局面にする */
	public void Reset()
	{
		nowtesuu = maxtesuu = 0;
		Arrays.fill(kihu, 0);
		Arrays.fill(kihuKI2, null);
		setInitBoard();
	}

	public void setInitBoard()
	{
		// This copies whatever board stands now, so it is the true start only at move 0;
		// getKIFString and ReverseKihu call First before it.
		System.arraycopy(bann.bann, 0, init_bann, 0, 128);
		for (int s = 0; s < 2; s++) {
			System.arraycopy(bann.motidata[s], 0, init_motidata[s], 0, 16);
		}
	}

	/* te を nowtesuu+1 手目として記録する (指す前の局面で呼ぶ)。x は使わない */
	public void WriteKihu(int te, int x)
	{
		kihu[nowtesuu + 1] = te;
		kihuKI2[nowtesuu + 1] = ki2(te);
		// ki2 reads the board and the previous move, so this must run before the move is made.
		// khash[k] is the position after k moves, e.g. khash[0] is the start.
		khash[nowtesuu] = hash();
	}

	public void First()
	{
		while (Prev()) {
		}
	}

	public boolean Prev()
	{
		if (nowtesuu <= 0) {
			return false;
		}
		bann.Modosu();
		nowtesuu--;
		teban = -teban;
		return true;
	}

	public boolean Next()
	{
		if (nowtesuu >= maxtesuu) {
			return false;
		}
		bann.Susumeru(teban, kihu[nowtesuu + 1]);
		nowtesuu++;
		teban = -teban;
		return true;
	}

	public void Last()
	{
		while (Next()) {
		}
	}

	public void Matta(int n)
	{
		// Undoing stops early at move 0, and every move after the new position is dropped;
		// Matta(0) only discards the forward moves.
		for (int i = 0; i < n && Prev(); i++) {
		}
		maxtesuu = nowtesuu;
	}

	/* 盤の駒 (pos=升目) か持ち駒 (pos=0..6) の動ける升目 (自玉の安全は見ない) */
	public void setMovable(int teban, int pos, boolean[] movable)
	{
		// Each index t is tried as a destination with the move code pos*128 + t, so pos 0..6 tests
		// a drop of DROP_KIND[pos].
		for (int t = 0; t < movable.length; t++) {
			movable[t] = bann.isbannai(t) && bann.IsEnable(teban, pos * 128 + t, false);
		}
	}

	public void setKihuHash()
	{
		khash[nowtesuu] = hash();
	}

	/* 今の局面 (teban が試しに指した後) が、同じ側の手番で既に 3 回現れていれば千日手 (4 回目) */
	public boolean IsSennnitite()
	{
		long h = hash();
		int n = 0;
		// Only alternate slots are compared, starting at nowtesuu-1, because those positions have
		// the same side to move as the position after a trial move. For example, nowtesuu 8
		// compares khash[7], [5], [3] and [1].
		for (int k = nowtesuu - 1; k >= 0; k -= 2) {
			if (khash[k] == h) {
				n++;
			}
		}
		// Three earlier matches plus the current position make four occurrences.
		return n >= 3;
	}

	/* 考え始める局面を記録する (探索が IsSennnitite で比べる局面の列を揃える) */
	public void setSennnitite()
	{
		setKihuHash();
	}

	private long hash()
	{
		// Multiply-and-xor hash over board cells 11..99 and both hands for kinds 1..13; the side
		// to move is not part of it.
		long h = 0xcbf29ce484222325L;
		for (int i = 11; i <= 99; i++) {
			// & 0xff maps negative (gote) piece codes into 0..255, so each signed code still gives
			// a distinct value.
			h = (h ^ (bann.bann[i] & 0xff)) * 0x100000001b3L;
		}
		for (int s = 0; s < 2; s++) {
			for (int k = 1; k <= 13; k++) {
				h = (h ^ bann.motidata[s][k]) * 0x100000001b3L;
			}
		}
		return h;
	}

	/* i+1 手目の手番記号 (正規の向きで先手(下手) ▲、後手(上手) △) */
	public String getTriangleString(int i)
	{
		// Even i is a move by init_teban's side, and isrev flips it to canonical orientation.
		// After ReverseKihu, init_teban -1 with isrev -1 still gives ▲ for i = 0.
		int s = i % 2 == 0 ? init_teban : -init_teban;
		return (isrev == 1 ? s : -s) == 1 ? "▲" : "△";
	}

	public static String getPlayerNameFromValue(int value)
	{
		return value >= -1 && value <= 6 ? NAMES[value + 1] : NAME_PLAYER_MAN;
	}

	/* 名前から player の値 (知らない名前は人間 0) */
	public static int getComputerLevelFromString(String name)
	{
		for (int i = 0; name != null && i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return i - 1;
			}
		}
		return 0;
	}

	private String sq(int p)
	{
		if (isrev != 1) {
			p = 110 - p;
		}
		// File is the tens digit and rank the units digit, so 76 gives ７六.
		return "" + SUJI.charAt(p / 10 - 1) + DAN.charAt(p % 10 - 1);
	}

	private boolean same(int to)
	{
		return nowtesuu > 0 && kihu[nowtesuu] != 0 && BannData.NXY(kihu[nowtesuu]) == to;
	}

	private int kindOf(int from)
	{
		return from < 11 ? BannData.DROP_KIND[from] : Math.abs(bann.bann[from]);
	}

	/* 今の局面で te を KIF の指し手にする */
	private String kif(int te)
	{
		if (te == 0) {
			return "パス";
		}
		int from = BannData.OXY(te), to = BannData.NXY(te);
		// A pawn moving from 77 to 76 gives ７六歩(77). A promotion adds 成 before the origin, and the
		// origin is rotated when isrev is -1.
		String s = (same(to) ? "同　" : sq(to)) + KOMA[kindOf(from)];
		if (from < 11) {
			return s + "打";
		}
		return s + ((te & 0x8000) != 0 ? "成" : "") + "(" + (isrev == 1 ? from : 110 - from) + ")";
	}

	/* 今の局面で te を KI2 の指し手にする (手番記号なし) */
	private String ki2(int te)
	{
		if (te == 0) {
			return "パス";
		}
		int from = BannData.OXY(te), to = BannData.NXY(te), k = kindOf(from), t = teban;
		String s = same(to) ? "同" + (KOMA[k].length() == 1 ? "　" : "") + KOMA[k] : sq(to) + KOMA[k];
		int n = 0;
		int[] o = new int[20];
		// Collects the other same-side pieces of this kind that could also reach to, ignoring king
		// safety; any such piece makes a disambiguating word necessary.
		for (int p = 11; p <= 99; p++) {
			if (p != from && bann.bann[p] == k * t && bann.IsEnable(t, p * 128 + to, false)) {
				o[n++] = p;
			}
		}
		if (from < 11) {
			// A drop gets 打 only when a board piece of that kind could also reach the square.
			return n > 0 ? s + "打" : s;
		}
		if (n > 0) {
			String v = vert(from, to, t);
			boolean uniq = true, r = true, l = true, ra = true, la = true;
			for (int i = 0; i < n; i++) {
				int d = (o[i] / 10 - from / 10) * t; // >0: 相手の駒は動かす駒の左
				if (vert(o[i], to, t).equals(v)) {
					uniq = false;
					r &= d > 0;
					l &= d < 0;
				}
				ra &= d > 0;
				la &= d < 0;
			}
			if (uniq) {
				s += v;
			} else if (from / 10 == to / 10 && v.equals("上") && k != 5 && k != 6 && k != 11 && k != 12) {
				s += "直";
			} else {
				// Otherwise the move gets 右 or 左 when the mover is right or left of every rival;
				// failing that, right/left among the same-direction rivals plus the direction.
				// Example: sente golds on 69 and 49 both reaching 58 give rival d = -2, so la
				// holds and the text is ５八金左.
				s += ra ? "右" : la ? "左" : (r ? "右" : l ? "左" : "") + v;
			}
		}
		if ((te & 0x8000) != 0) {
			return s + "成";
		}
		// Kinds 1..6 (the promotable ones) get 不成 when the move starts or ends in the opponent's
		// three ranks without promoting.
		boolean zone = t == 1 ? from % 10 <= 3 || to % 10 <= 3 : from % 10 >= 7 || to % 10 >= 7;
		return k <= 6 && zone ? s + "不成" : s;
	}

	private static String vert(int from, int to, int t)
	{
		int dy = (from % 10 - to % 10) * t;
		return dy > 0 ? "上" : dy < 0 ? "引" : "寄";
	}

	/* 検査して指し、記録する */
	private boolean play(int te)
	{
		// A move is refused once the arrays are full, or when IsEnable(..., true) rejects it; a
		// pass (0) skips the legality check.
		if (nowtesuu + 2 >= MAX || (te != 0 && !bann.IsEnable(teban, te, true))) {
			return false;
		}
		WriteKihu(te, 0);
		bann.Susumeru(teban, te);
		teban = -teban;
		nowtesuu++;
		maxtesuu = nowtesuu;
		return true;
	}

	/* 記録を反転し (盤を 180 度回し、先後を入れ替え)、同じ手数の局面にする */
	public boolean ReverseKihu()
	{
		int now = nowtesuu, max = maxtesuu;
		int[] moves = new int[max + 1];
		for (int i = 1; i <= max; i++) {
			int te = kihu[i], from = BannData.OXY(te);
			// Squares rotate by 110 - sq, while drop indices and the promotion bit stay as they
			// are, e.g. 77→76 becomes 33→34.
			moves[i] = te == 0 ? 0 : (te & 0x8000) + (from < 11 ? from : 110 - from) * 128 + 110 - BannData.NXY(te);
		}
		First();
		setInitBoard();
		int[] b = new int[128];
		for (int p = 11; p <= 99; p++) {
			b[110 - p] = -init_bann[p];
		}
		bann.copyBoard(b, init_motidata[1], init_motidata[0]);
		int tmp = player[0];
		player[0] = player[1];
		player[1] = tmp;
		isrev = isrev == 1 ? -1 : 1;
		init_teban = -init_teban;
		teban = init_teban;
		Reset();
		for (int i = 1; i <= max; i++) {
			// Every move is replayed through play, so each one is checked again. On the first
			// failure this returns false with only the moves replayed so far in the record.
			if (!play(moves[i])) {
				return false;
			}
		}
		while (nowtesuu > now) {
			Prev();
		}
		return true;
	}

	/* 記録の KIF (n>0 なら n 手目まで、0 は全部) */
	public String getKIFString(int n)
	{
		// Any n outside 1..maxtesuu-1 prints the whole record; with n 0 and 76 moves the text ends
		// まで76手.
		int now = nowtesuu, m = n > 0 && n < maxtesuu ? n : maxtesuu;
		First();
		setInitBoard();
		boolean flip = isrev != 1;
		int s1 = flip ? -1 : 1;
		BannData syoki = new BannData();
		syoki.BannSyoki(teai);
		// The start counts as standard only when all of these hold: the side moving first is
		// canonical sente in an even game or canonical gote (上手) in a handicap game, the board
		// equals BannSyoki(teai), and both hands are empty.
		boolean std = init_teban * s1 == (teai == 0 ? 1 : -1);
		for (int p = 11; p <= 99; p++) {
			std &= (flip ? -init_bann[110 - p] : init_bann[p]) == syoki.bann[p];
		}
		for (int k = 1; k <= 13; k++) {
			std &= init_motidata[0][k] + init_motidata[1][k] == 0;
		}
		boolean hc = std && teai > 0;
		StringBuilder sb = new StringBuilder();
		if (std) {
			sb.append("手合割：").append(TEAI[teai]).append('\n');
		} else {
			sb.append(bodText(init_bann, init_motidata, flip));
			if (init_teban * s1 == -1) {
				sb.append("後手番\n");
			}
		}
		sb.append(hc ? "下手：" : "先手：").append(getPlayerNameFromValue(player[BannData.POS(s1)])).append('\n');
		sb.append(hc ? "上手：" : "後手：").append(getPlayerNameFromValue(player[BannData.POS(-s1)])).append('\n');
		sb.append("手数----指手---------消費時間--\n");
		for (int i = 1; i <= m; i++) {
			// Each move is formatted before Next, so kif sees the position before that move.
			sb.append(String.format(Locale.US, "%4d %s\n", i, kif(kihu[i])));
			Next();
		}
		sb.append("まで").append(m).append("手\n");
		// Steps back, or forward if n was below the current move, to restore the caller's
		// position.
		while (nowtesuu > now) {
			Prev();
		}
		while (nowtesuu < now) {
			Next();
		}
		return sb.toString();
	}

	private static String strip(String s)
	{
		return s.replaceAll("^[\\s\u3000\uFEFF]+|[\\s\u3000]+$", "");
	}

	/* "key：value" の value */
	private static String value(String l, String key)
	{
		return l.startsWith(key + "：") || l.startsWith(key + ":") ? strip(l.substring(key.length() + 1)) : null;
	}

	/* KIF を読み、記録にする。sente/gote が null でなければ見出しの名前の代わりに使う。
	 * last: true なら最後の局面、false なら開始局面で終わる */
	public boolean LoadKIF(String sente, String gote, String kif, boolean last)
	{
		try {
			return loadKIF(sente, gote, kif, last);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private boolean loadKIF(String sente, String gote, String kif, boolean last)
	{
		String[] name = { sente, gote };
		int ta = 0, turn = 0;
		boolean setup = false, seen = false;
		bodReset();
		for (String raw : kif.split("\r\n|\r|\n")) {
			String l = strip(raw), v;
			if (l.startsWith("変化")) {
				break;
			}
			if (l.length() == 0 || l.charAt(0) == '#' || l.charAt(0) == '*') {
				continue;
			}
			// Diagram lines are tried first; they only fill pb and pm, which setupKIF uses later.
			if (bodLine(l)) {
				seen = true;
			} else if ((v = value(l, "手合割")) != null) {
				ta = Arrays.asList(TEAI).indexOf(v);
				if (ta < 0) {
					return false;
				}
				seen = true;
			} else if ((v = value(l, "先手")) != null || (v = value(l, "下手")) != null) {
				name[0] = name[0] == null ? v : name[0];
			} else if ((v = value(l, "後手")) != null || (v = value(l, "上手")) != null) {
				name[1] = name[1] == null ? v : name[1];
			} else if (l.equals("後手番") || l.equals("上手番")) {
				turn = -1;
			} else if (l.charAt(0) >= '0' && l.charAt(0) <= '9') {
				// The first move line triggers setupKIF with the headers read so far, so header
				// lines after it have no effect.
				if (!setup) {
					setup = setupKIF(ta, turn, name);
					if (!setup) {
						return false;
					}
				}
				seen = true;
				int j = 0;
				while (j < l.length() && l.charAt(j) >= '0' && l.charAt(j) <= '9') {
					j++;
				}
				int te = parseMove(strip(l.substring(j)));
				if (te < 0) {
					// A line that is not a move, such as 投了 or any text parseMove cannot read,
					// ends the game, and later lines are ignored.
					break;
				}
				if (!play(te)) {
					return false;
				}
			}
		}
		// A record with headers but no moves still gets set up here; text with no diagram,
		// handicap or move line is rejected.
		if (!seen || (!setup && !setupKIF(ta, turn, name))) {
			return false;
		}
		if (!last) {
			First();
		}
		return true;
	}

	private boolean setupKIF(int ta, int turn, String[] name)
	{
		// A partial diagram (2..9 rows read) fails the load.
		if (prow == 10) {
			bodRest();
			bann.copyBoard(pb, pm[0], pm[1]);
		} else if (prow == 1) {
			bann.BannSyoki(ta);
		} else {
			return false;
		}
		teai = ta;
		// Without a 後手番 line, an even game starts with side 1 and a handicap game with side -1.
		init_teban = turn != 0 ? turn : (ta == 0 ? 1 : -1);
		teban = init_teban;
		isrev = 1;
		player[0] = getComputerLevelFromString(name[0]);
		player[1] = getComputerLevelFromString(name[1]);
		Reset();
		return true;
	}

	/* KIF の指し手 (手数の後ろ) を te に。指し手でなければ -1 */
	private int parseMove(String s)
	{
		try {
			int to, i = 2, from = -1, pr = 0;
			if (s.startsWith("同")) {
				if (nowtesuu == 0) {
					return -1;
				}
				to = BannData.NXY(kihu[nowtesuu]);
				for (i = 1; i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\u3000'); i++) {
				}
			} else {
				// The file may be a full-width or ASCII digit, and % 9 maps both to 0..8, so ７六
				// gives (6+1)*10 + 5+1 = 76. An unknown file or rank character makes indexOf
				// return -1, giving a value below 11 or rank 0, which is rejected.
				to = ("１２３４５６７８９123456789".indexOf(s.charAt(0)) % 9 + 1) * 10 + DAN.indexOf(s.charAt(1)) + 1;
				if (to < 11 || to % 10 == 0) {
					return -1;
				}
			}
			// Only the first token is read, so the time column after it is dropped.
			String tok = s.substring(i).split("[\\s\u3000]")[0];
			int par = tok.indexOf('(');
			if (par >= 0) {
				from = Integer.parseInt(tok.substring(par + 1, tok.indexOf(')', par)));
				tok = tok.substring(0, par);
			}
			if (tok.endsWith("打")) {
				tok = tok.substring(0, tok.length() - 1);
				from = -1;
			} else if (tok.endsWith("不成")) {
				tok = tok.substring(0, tok.length() - 2);
			} else if (tok.endsWith("成") && tok.length() > 1 && kind(tok.substring(0, tok.length() - 1)) >= 1
				&& kind(tok.substring(0, tok.length() - 1)) <= 6) {
				// 成 counts as a promotion only after a promotable kind 1..6, e.g. 銀成 becomes
				// silver with the 0x8000 bit.
				tok = tok.substring(0, tok.length() - 1);
				pr = 0x8000;
			}
			int k = kind(tok);
			if (k < 1) {
				return -1;
			}
			// With no origin, including a board move written without parentheses, the move is read
			// as a drop. Its index is the DROP_KIND entry for the kind, and a kind missing from
			// all 7 entries fails.
			if (from < 0) {
				for (from = 0; from < 7 && BannData.DROP_KIND[from] != k; from++) {
				}
				if (from == 7) {
					return -1;
				}
			}
			return from * 128 + to + pr;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static int kind1(char c)
	{
		// 竜 and 王 are read as 龍 and 玉; any other character maps by its position in KOMA1, with ・
		// giving 0 and unknown characters -1.
		return c == '竜' ? 12 : c == '王' ? 14 : KOMA1.indexOf(c);
	}

	private static int kind(String name)
	{
		if (name.length() == 1) {
			int k = kind1(name.charAt(0));
			return k == 0 ? -1 : k;
		}
		if (name.length() == 2 && name.charAt(0) == '成') {
			int k = kind1(name.charAt(1));
			// 成 plus lance, knight or silver gives kinds 8..10, e.g. 成桂 is 3 + 6 = 9.
			return k >= 2 && k <= 4 ? k + 6 : -1;
		}
		return -1;
	}

	/* 局面図 */
	private static String hand(int[] m)
	{
		StringBuilder sb = new StringBuilder();
		for (int k : HAND) {
			int n = m[k];
			if (n > 0) {
				sb.append(KOMA1.charAt(k));
				// The count is written as nothing for 1, a kanji digit for 2..9, 十 for 10, and 十
				// plus a digit for 11..18, e.g. 歩十八.
				if (n > 10) {
					sb.append('十').append(DAN.charAt(n - 11));
				} else if (n > 1) {
					sb.append(n == 10 ? '十' : DAN.charAt(n - 1));
				}
				sb.append('\u3000');
			}
		}
		return sb.length() == 0 ? "なし" : sb.toString();
	}

	private static String bodText(int[] b, int[][] m, boolean flip)
	{
		StringBuilder sb = new StringBuilder("後手の持駒：").append(hand(m[flip ? 0 : 1]));
		sb.append("\n  ９ ８ ７ ６ ５ ４ ３ ２ １\n+---------------------------+\n");
		for (int y = 1; y <= 9; y++) {
			sb.append('|');
			for (int x = 9; x >= 1; x--) {
				// With flip, the cell is read from the rotated square with its sign negated, so
				// the diagram is always drawn from canonical sente's side.
				int p = flip ? -b[110 - x * 10 - y] : b[x * 10 + y];
				sb.append(p < 0 ? 'v' : ' ').append(KOMA1.charAt(Math.abs(p)));
			}
			sb.append('|').append(DAN.charAt(y - 1)).append('\n');
		}
		sb.append("+---------------------------+\n先手の持駒：").append(hand(m[flip ? 1 : 0])).append('\n');
		return sb.toString();
	}

	/* 今の局面の問題文 (局面図) */
	public String getBoardString()
	{
		return bodText(bann.bann, bann.motidata, isrev != 1);
	}

	private void bodReset()
	{
		Arrays.fill(pb, 0);
		Arrays.fill(pm[0], 0);
		Arrays.fill(pm[1], 0);
		prow = 1;
		prest = false;
	}

	/* 局面図の行なら読んで true */
	private boolean bodLine(String l)
	{
		String v = value(l, "先手の持駒");
		int s = 0;
		if (v == null && (v = value(l, "下手の持駒")) == null) {
			s = 1;
			if ((v = value(l, "後手の持駒")) == null && (v = value(l, "上手の持駒")) == null) {
				if (!l.startsWith("|") || prow > 9) {
					return false;
				}
				for (int x = 9; x >= 1; x--) {
					// The marker for file x is at character 19-2x and the piece at 20-2x, so file
					// 9 uses characters 1 and 2.
					int i = 19 - 2 * x, k = kind1(l.charAt(i + 1));
					if (k < 0) {
						throw new IllegalArgumentException(l);
					}
					pb[x * 10 + prow] = l.charAt(i) == 'v' ? -k : k;
				}
				prow++;
				return true;
			}
		}
		for (String t : v.split("[\\s\u3000]+")) {
			if (t.equals("残り全部")) {
				// 残り全部 takes effect only on gote's hand line; on sente's line it clears the
				// setting.
				prest = s == 1;
			} else if (t.length() > 0 && !t.equals("なし")) {
				int k = kind(t.substring(0, 1)), n = 1;
				if (t.length() > 1) {
					// A count after the piece: 四 is 4, 十 is 10, 十八 is 18. A single count character
					// not in DAN gives 0, which throws below.
					n = t.charAt(1) == '十' ? 10 + (t.length() > 2 ? DAN.indexOf(t.charAt(2)) + 1 : 0) : DAN.indexOf(t.charAt(1)) + 1;
				}
				if (k < 1 || k > 13 || n < 1) {
					throw new IllegalArgumentException(l);
				}
				pm[s][k] += n;
			}
		}
		return true;
	}

	/* 後手の持駒「残り全部」 */
	private void bodRest()
	{
		if (!prest) {
			return;
		}
		for (int k : HAND) {
			// Gote receives the full set minus sente's hand minus every board piece of that kind,
			// with promoted pieces counted by base kind. For example, 18 pawns with 9 on the board
			// (one a と) and 2 in sente's hand leave gote 7.
			int n = ALL[k] - pm[0][k];
			for (int p = 11; p <= 99; p++) {
				int a = Math.abs(pb[p]);
				n -= (a == k || (a >= 7 && a <= 12 && a - 6 == k)) ? 1 : 0;
			}
			pm[1][k] = Math.max(0, n);
		}
	}

	/* 詰将棋の問題文 (局面図) を盤にし、その局面から先手 (攻め方) が指す記録を始める */
	public boolean ReadTumeShogi(String qname, String text)
	{
		try {
			bodReset();
			for (String l : text.split("\r\n|\r|\n")) {
				bodLine(strip(l));
			}
		} catch (RuntimeException e) {
			return false;
		}
		boolean king = false;
		for (int p = 11; p <= 99; p++) {
			king |= pb[p] == -14;
		}
		// The diagram must have all nine rows and a gote king (-14) somewhere on the board.
		if (prow != 10 || !king) {
			return false;
		}
		bodRest();
		bann.copyBoard(pb, pm[0], pm[1]);
		teban = init_teban = 1;
		isrev = 1;
		teai = 0;
		Reset();
		return !bann.IsOute(-1);
	}

	/* 勝ち切れ将棋の問題 (KIF) を読み、最後の局面にする。最後の手を指した側を先手 (1) にそろえる */
	public boolean ReadKatikireShogi(String qname, StringBuffer text)
	{
		if (!LoadKIF(null, null, text.toString(), true) || maxtesuu == 0) {
			return false;
		}
		// teban -1 after loading means side 1 made the last move. Otherwise the record is reversed
		// so the last mover becomes side 1; for example, four moves from a sente start leave teban
		// 1, so the record is reversed.
		return teban == -1 || ReverseKihu();
	}
}
