/*
 * Scores a board position for the search: Eval returns side 0's total minus side 1's, plus a term
 * from GetAtariPoint. Each side's total is the material on the board and in hand, plus a placement
 * sum (jin), minus a king-safety penalty (katasa). The placement terms come from the Eval*
 * helpers, which read values from lookup tables using the precomputed rel array. rel holds the
 * rank and file distance from a square to a king square or to square 55. Eval must set kingPos0
 * and kingPos1 and zero jin and katasa before calling the helpers, because the helpers read those
 * positions and only add into those arrays. Squares use the tens digit as the file and the units
 * digit as the rank, so on-board values lie in 11..99.
 */
package jp.cytatia.search;

public class EvalS extends KomaInfo
{
	/**
	 * Square of side 0's type-14 piece (komapos[14][0]), refreshed by Eval before any helper reads
	 * it; kingPos1 is the same for side 1.
	 */
	private int kingPos0;
	private int kingPos1;
	/**
	 * Placement sum per side, index 0 for side 0; each helper adds one clamped maximum per piece,
	 * and Eval resets both entries on every call.
	 */
	public int jin[] = { 0, 0 };
	/**
	 * King-safety penalty per side, subtracted in Eval; katasa[0] is written by EvalKatasa(1, side
	 * 0's king square), so it grows with side 1's control around that king.
	 */
	public int katasa[] = { 0, 0 };
	/**
	 * Table of 169 entries indexed by a rel value, rank difference * 10 + |file difference| + 80.
	 * Each block of ten is one rank difference from -8 to +8, holding nine columns for |file| 0..8
	 * plus a tenth entry that is always 0. For example, index 90 (one rank above the king, same
	 * file) holds 10, index 81 (same rank, one file away) holds 10, and index 0 holds -25.
	 */
	private int KY_offense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-20, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -10, -10,
		-10, -10, -10, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, 0, 0, 0, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 10, 10,
		5, 0, -5, -10, -15, -20, -25, 0,
		0, 10, 5, 0, -5, -10, -15, -20,
		-25, 0, 10, 10, 5, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 0, 0,
		0, 0, -5, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, -10, -10, -10, -10, -10, -10,
		-15, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -20, -20,
		-20, -20, -20, -20, -20, -20, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	/**
	 * Same layout as the offense table but indexed relative to the piece owner's own king; it
	 * peaks at 5 for indices 81, 90 and 91 and falls to -25 far from the king.
	 */
	private int KY_defense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -25, -25, -25, -25, -25, -25,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -20, -20,
		-20, -20, -20, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, 0, 0, 0, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 5, 5,
		2, 0, -15, -20, -25, -25, -25, 0,
		0, 5, 2, 0, -15, -20, -25, -25,
		-25, 0, 5, 5, 2, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 0, 0,
		0, 0, -15, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -25, -25,
		-25, -25, -25, -25, -25, -25, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	/**
	 * Scan directions ending in a 0 sentinel; -1 lowers the rank digit by one for side 0, and
	 * EvalKY negates it for side 1.
	 */
	private int KY_angle[] = { -1, 0 };
	/**
	 * Read at the two squares EvalKE targets rather than at the piece's own square, and combined
	 * with KE_defense_value by taking the larger value.
	 */
	private int KE_offense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-20, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -10, -10,
		-10, -10, -10, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, 0, 0, 0, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 10, 10,
		5, 0, -5, -10, -15, -20, -25, 0,
		0, 10, 5, 0, -5, -10, -15, -20,
		-25, 0, 10, 10, 5, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 0, 0,
		0, 0, -5, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, -10, -10, -10, -10, -10, -10,
		-15, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -20, -20,
		-20, -20, -20, -20, -20, -20, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	private int KE_defense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -25, -25, -25, -25, -25, -25,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -20, -20,
		-20, -20, -20, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, 0, 0, 0, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 5, 5,
		2, 0, -15, -20, -25, -25, -25, 0,
		0, 5, 2, 0, -15, -20, -25, -25,
		-25, 0, 5, 5, 2, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 0, 0,
		0, 0, -15, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -25, -25,
		-25, -25, -25, -25, -25, -25, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	private int GI_point[] = { 0, 5, 5, 0, -5, -15, -20, -25, -30, -35 };
	private int GI_offense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-20, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -10, -10,
		-10, -10, -10, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, 0, 0, 0, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 10, 10,
		5, 0, -5, -10, -15, -20, -25, 0,
		0, 10, 5, 0, -5, -10, -15, -20,
		-25, 0, 10, 10, 5, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 0, 0,
		0, 0, -5, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, -10, -10, -10, -10, -10, -10,
		-15, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -20, -20,
		-20, -20, -20, -20, -20, -20, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	private int GI_defense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -25, -25, -25, -25, -25, -25,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -20, -20,
		-20, -20, -20, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, 0, 0, 0, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 5, 5,
		2, 0, -15, -20, -25, -25, -25, 0,
		0, 5, 2, 0, -15, -20, -25, -25,
		-25, 0, 5, 5, 2, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 0, 0,
		0, 0, -15, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -25, -25,
		-25, -25, -25, -25, -25, -25, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	/**
	 * Indexed by rel against square 55, using the same layout as the other tables. A piece on 55
	 * itself reads index 80, which is 5. Indices 60..62 (two ranks below, within one or two files)
	 * read 1, and most distant entries are -30.
	 */
	private int GI_center_value[] = { -30, -30, -30, -30, -30, -30, -30, -30,
		-30, 0, -30, -30, -30, -30, -30, -30,
		-30, -30, -30, 0, -30, -30, -30, -30,
		-30, -30, -30, -30, -30, 0, -30, -30,
		-30, -30, -30, -30, -30, -30, -30,
		0, -25, -25, -25, -25, -25, -30, -30,
		-30, -30, 0, -20, -20, -20, -20, -25,
		-30, -30, -30, -30, 0, 1, 1, 1,
		-20, -25, -30, -30, -30, -30, 0, 2,
		2, 1, -20, -25, -30, -30, -30, -30,
		0, 5, 2, 1, -20, -25, -30, -30,
		-30, -30, 0, 2, 2, 1, -20, -25,
		-30, -30, -30, -30, 0, 1, 1, 1,
		-20, -25, -30, -30, -30, -30, 0, -20,
		-20, -20, -20, -25, -30, -30, -30, -30,
		0, -25, -25, -25, -25, -25, -30, -30,
		-30, -30, 0, -30, -30, -30, -30, -30,
		-30, -30, -30, -30, 0, -30, -30, -30,
		-30, -30, -30, -30, -30, -30, 0, -30,
		-30, -30, -30, -30, -30, -30, -30, -30,
		0, -30, -30, -30, -30, -30, -30, -30,
		-30, -30
	};
	/**
	 * Maps each mhyou slot to a hand index in motidata; slot 0 (hand index 1) is scored separately
	 * in Eval with a cap, so the loop there starts at slot 1.
	 */
	private int data[] = { 1, 2, 3, 4, 13, 5, 6 };
	/**
	 * Value per piece held in hand, paired by position with data; for example, slot 4 scores
	 * motidata[side][13] at 90 each.
	 */
	private int mhyou[] = { 5, 30, 30, 70, 90, 120, 135 };
	/**
	 * Value per piece on the board, indexed 1..14 by komanum type; index 0 is never read by Eval's
	 * loop, and type 14 counts 10000.
	 */
	private int toku[] = { 0, 5, 15, 20, 50, 100, 120, 35, 45, 45,
		70, 135, 150, 70, 10000
	};
	/**
	 * Passed to GetAtariPoint by Eval; it has the same 15 positions as toku and also ends with
	 * 10000.
	 */
	public int exchange[] = { 0, 9, 44, 49, 119, 219, 254, 39, 74, 74, 139, 254, 284, 159, 10000 };
	private int KI_offense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-20, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -10, -10,
		-10, -10, -10, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, 0, 0, 0, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 10, 10,
		5, 0, -5, -10, -15, -20, -25, 0,
		0, 10, 5, 0, -5, -10, -15, -20,
		-25, 0, 10, 10, 5, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 0, 0,
		0, 0, -5, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, -10, -10, -10, -10, -10, -10,
		-15, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -20, -20,
		-20, -20, -20, -20, -20, -20, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	private int KI_defense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -25, -25, -25, -25, -25, -25,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -20, -20,
		-20, -20, -20, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, 0, 0, 0, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 5, 5,
		2, 0, -15, -20, -25, -25, -25, 0,
		0, 5, 2, 0, -15, -20, -25, -25,
		-25, 0, 5, 5, 2, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 0, 0,
		0, 0, -15, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -25, -25,
		-25, -25, -25, -25, -25, -25, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	private int NARI_offense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-20, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -10, -10,
		-10, -10, -10, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, 0, 0, 0, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 10, 10,
		5, 0, -5, -10, -15, -20, -25, 0,
		0, 10, 5, 0, -5, -10, -15, -20,
		-25, 0, 10, 10, 5, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 0, 0,
		0, 0, -5, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, -10, -10, -10, -10, -10, -10,
		-15, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -20, -20,
		-20, -20, -20, -20, -20, -20, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	private int NARI_defense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -25, -25, -25, -25, -25, -25,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -20, -20,
		-20, -20, -20, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, 0, 0, 0, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 5, 5,
		2, 0, -15, -20, -25, -25, -25, 0,
		0, 5, 2, 0, -15, -20, -25, -25,
		-25, 0, 5, 5, 2, 0, -15, -20,
		-25, -25, -25, 0, 2, 2, 2, 0,
		-15, -20, -25, -25, -25, 0, 0, 0,
		0, 0, -15, -20, -25, -25, -25, 0,
		-15, -15, -15, -15, -15, -20, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-25, -25, -25, 0, -25, -25, -25, -25,
		-25, -25, -25, -25, -25, 0, -25, -25,
		-25, -25, -25, -25, -25, -25, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	private int NARI_center_value[] = { -30, -30, -30, -30, -30, -30, -30, -30,
		-30, 0, -30, -30, -30, -30, -30, -30,
		-30, -30, -30, 0, -30, -30, -30, -30,
		-30, -30, -30, -30, -30, 0, -30, -30,
		-30, -30, -30, -30, -30, -30, -30,
		0, -25, -25, -25, -25, -25, -30, -30,
		-30, -30, 0, -20, -20, -20, -20, -25,
		-30, -30, -30, -30, 0, 1, 1, 1,
		-20, -25, -30, -30, -30, -30, 0, 2,
		2, 1, -20, -25, -30, -30, -30, -30,
		0, 5, 2, 1, -20, -25, -30, -30,
		-30, -30, 0, 2, 2, 1, -20, -25,
		-30, -30, -30, -30, 0, 1, 1, 1,
		-20, -25, -30, -30, -30, -30, 0, -20,
		-20, -20, -20, -25, -30, -30, -30, -30,
		0, -25, -25, -25, -25, -25, -30, -30,
		-30, -30, 0, -30, -30, -30, -30, -30,
		-30, -30, -30, -30, 0, -30, -30, -30,
		-30, -30, -30, -30, -30, -30, 0, -30,
		-30, -30, -30, -30, -30, -30, -30, -30,
		0, -30, -30, -30, -30, -30, -30, -30,
		-30, -30
	};
	/**
	 * Piece counts gathered by EvalKatasa around the king being scored: [0] for the eight adjacent
	 * squares, [1] for the outer squares; both are reset on each call.
	 */
	public int KT_kana[] = { 0, 0 };
	/**
	 * Offsets from the king square, multiplied by turn so side 1's view is mirrored. The first
	 * eight are the adjacent squares; the remaining eleven reach two ranks or files away.
	 */
	private int KT_root[] = { -10, -11, -9, 10, 9, 11, -1, 1,
		19, 20, 21, -21, -20, -19, 18, 8,
		-2, -12, -22
	};
	/**
	 * One bit per KT_root offset; only the bits of the first eight are ever set, and those are the
	 * ones tested by the masks 0xbd, 0x29 and 0x94.
	 */
	private int KT_movable[] = { 16, 4, 128, 8, 1, 32, 2, 64,
		256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
		65536, 131072, 262144
	};
	/**
	 * Weight per KT_root offset; the adjacent offset -1 (times turn) weighs 20, the most.
	 */
	private int KT_point[] = { 9, 11, 8, 9, 11, 8, 20, 8,
		4, 4, 4, 4, 4, 4, 4, 5,
		5, 5, 4
	};
	private int KAUM_offense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-20, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -10, -10,
		-10, -10, -10, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, 0, 0, 0, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 10, 10,
		5, 0, -5, -10, -15, -20, -25, 0,
		0, 10, 5, 0, -5, -10, -15, -20,
		-25, 0, 10, 10, 5, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 0, 0,
		0, 0, -5, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, -10, -10, -10, -10, -10, -10,
		-15, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -20, -20,
		-20, -20, -20, -20, -20, -20, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	/**
	 * The four diagonal steps, ending in a 0 sentinel; the set is symmetric, so EvalKAUM uses it
	 * unnegated for both sides.
	 */
	private int KAUM_angle[] = { 9, -11, 11, -9, 0 };
	private int HIRY_offense_value[] = { -25, -25, -25, -25, -25, -25, -25, -25,
		-25, 0, -20, -20, -20, -20, -20, -20,
		-20, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -10, -10,
		-10, -10, -10, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, 0, 0, 0, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 10, 10,
		5, 0, -5, -10, -15, -20, -25, 0,
		0, 10, 5, 0, -5, -10, -15, -20,
		-25, 0, 10, 10, 5, 0, -5, -10,
		-15, -20, -25, 0, 5, 5, 5, 0,
		-5, -10, -15, -20, -25, 0, 0, 0,
		0, 0, -5, -10, -15, -20, -25, 0,
		-5, -5, -5, -5, -5, -10, -15, -20,
		-25, 0, -10, -10, -10, -10, -10, -10,
		-15, -20, -25, 0, -15, -15, -15, -15,
		-15, -15, -15, -20, -25, 0, -20, -20,
		-20, -20, -20, -20, -20, -20, -25, 0,
		-25, -25, -25, -25, -25, -25, -25, -25,
		-25
	};
	private int HIRY_center_value[] = { -30, -30, -30, -30, -30, -30, -30, -30,
		-30, 0, -30, -30, -30, -30, -30, -30,
		-30, -30, -30, 0, -30, -30, -30, -30,
		-30, -30, -30, -30, -30, 0, -30, -30,
		-30, -30, -30, -30, -30, -30, -30,
		0, -25, -25, -25, -25, -25, -30, -30,
		-30, -30, 0, -20, -20, -20, -20, -25,
		-30, -30, -30, -30, 0, 1, 1, 1,
		-20, -25, -30, -30, -30, -30, 0, 2,
		2, 1, -20, -25, -30, -30, -30, -30,
		0, 5, 2, 1, -20, -25, -30, -30,
		-30, -30, 0, 2, 2, 1, -20, -25,
		-30, -30, -30, -30, 0, 1, 1, 1,
		-20, -25, -30, -30, -30, -30, 0, -20,
		-20, -20, -20, -25, -30, -30, -30, -30,
		0, -25, -25, -25, -25, -25, -30, -30,
		-30, -30, 0, -30, -30, -30, -30, -30,
		-30, -30, -30, -30, 0, -30, -30, -30,
		-30, -30, -30, -30, -30, -30, 0, -30,
		-30, -30, -30, -30, -30, -30, -30, -30,
		0, -30, -30, -30, -30, -30, -30, -30,
		-30, -30
	};
	/**
	 * The four orthogonal steps (rank ±1, file ±10) with a 0 sentinel, used unnegated for both
	 * sides.
	 */
	private int HIRY_angle[] = { -1, 1, -10, 10, 0 };
	/**
	 * Flattened 128 x 100 table: rel[p1 * 100 + p2] is the table index for square p1 measured
	 * against square p2, so p1 must stay below 128 and p2 below 100.
	 */
	public int rel[];

	/**
	 * Stores the board and fills rel once, so every later lookup is a single array read instead of
	 * a division and modulo per square.
	 */
	EvalS(BannData b)
	{
		bann = b;
		rel = new int[128 * 100];
		int p1;
		int p2;
		for (p1 = 0; p1 < 128; p1++) {
			for (p2 = 11; p2 <= 99; p2++) {
				// p1 values from 0 to 127 outside 11..99 get 0, which reads the first entry of
				// every table; entries with p2 below 11 keep Java's default 0.
				if (p1 >= 11 && p1 <= 99) {
					rel[(p1 * 100) + p2] = GetRelativePos(p1, p2);
				} else {
					rel[(p1 * 100) + p2] = 0;
				}
			}
		}
	}

	/**
	 * For each type-2 piece, walks each KY_angle direction square by square while isbannai holds.
	 * It keeps the best offense value against the opposing king and the best defense value near
	 * the owner's king. The best value found for that piece is added to the owner's jin.
	 */
	private void EvalKY()
	{
		int i;
		int j;
		int p;
		int p2;
		int max_value;
		int friend_num = bann.komain[0].komanum[2];
		int enemy_num = bann.komain[1].komanum[2];
		for (i = 0; i < friend_num; i++) {
			/* 利き */
			p = bann.komain[0].komapos[2][i];
			// Starting at -10 sets a floor: a piece whose every reachable square scores lower,
			// such as -25, still contributes -10.
			max_value = -10;
			for (j = 0; KY_angle[j] != 0; j++) {
				p2 = KY_angle[j] + p; // 隣
				while (bann.isbannai(p2)) {
					if (max_value < KY_offense_value[rel[p2 * 100 + kingPos1]]) {
						max_value = KY_offense_value[rel[p2 * 100 + kingPos1]];
					}
					if (max_value < KY_defense_value[rel[p2 * 100 + kingPos0]]) {
						max_value = KY_defense_value[rel[p2 * 100 + kingPos0]];
					}
					// The occupied square is scored before breaking, so a blocked line counts the
					// blocker's square but nothing beyond it.
					if (bann.bann[p2] != 0) {
						break;
					}
					p2 += KY_angle[j];
				}
			}
			jin[0] += max_value;
		}
		for (i = 0; i < enemy_num; i++) {
			/* 利き */
			p = bann.komain[1].komapos[2][i];
			max_value = -10;
			for (j = 0; KY_angle[j] != 0; j++) {
				// Side 1 moves the opposite way along the rank, so the direction is negated both
				// here and in the step below.
				p2 = KY_angle[j] * -1 + p; // 隣
				while (bann.isbannai(p2)) {
					if (max_value < KY_offense_value[rel[p2 * 100 + kingPos0]]) {
						max_value = KY_offense_value[rel[p2 * 100 + kingPos0]];
					}
					if (max_value < KY_defense_value[rel[p2 * 100 + kingPos1]]) {
						max_value = KY_defense_value[rel[p2 * 100 + kingPos1]];
					}
					if (bann.bann[p2] != 0) {
						break;
					}
					p2 += KY_angle[j] * -1;
				}
			}
			jin[1] += max_value;
		}
	}

	/**
	 * Scores each type-3 piece by the better table value of just two target squares. For side 0
	 * these are p - 12 and p + 8 (two ranks down, one file either way). For side 1 they are p + 12
	 * and p - 8. Unlike the sliding helpers, the targets are not checked with isbannai.
	 */
	private void EvalKE()
	{
		int i;
		int p;
		int max_value;
		int friend_num = bann.komain[0].komanum[3];
		int enemy_num = bann.komain[1].komanum[3];
		for (i = 0; i < friend_num; i++) {
			/* 利き */
			p = bann.komain[0].komapos[3][i];
			max_value = -10;
			if (max_value < KE_offense_value[rel[(p - 12) * 100 + kingPos1]]) {
				max_value = KE_offense_value[rel[(p - 12) * 100 + kingPos1]];
			}
			if (max_value < KE_defense_value[rel[(p - 12) * 100 + kingPos0]]) {
				max_value = KE_defense_value[rel[(p - 12) * 100 + kingPos0]];
			}
			// p itself is unchanged by the first pair of lookups, so after this step it holds the
			// second target, the original p + 8.
			p += 8;
			if (max_value < KE_offense_value[rel[p * 100 + kingPos1]]) {
				max_value = KE_offense_value[rel[p * 100 + kingPos1]];
			}
			if (max_value < KE_defense_value[rel[p * 100 + kingPos0]]) {
				max_value = KE_defense_value[rel[p * 100 + kingPos0]];
			}
			jin[0] += max_value;
		}
		for (i = 0; i < enemy_num; i++) {
			/* 利き */
			p = bann.komain[1].komapos[3][i];
			max_value = -10;
			if (max_value < KE_offense_value[rel[(p + 12) * 100 + kingPos0]]) {
				max_value = KE_offense_value[rel[(p + 12) * 100 + kingPos0]];
			}
			if (max_value < KE_defense_value[rel[(p + 12) * 100 + kingPos1]]) {
				max_value = KE_defense_value[rel[(p + 12) * 100 + kingPos1]];
			}
			p -= 8;
			if (max_value < KE_offense_value[rel[p * 100 + kingPos0]]) {
				max_value = KE_offense_value[rel[p * 100 + kingPos0]];
			}
			if (max_value < KE_defense_value[rel[p * 100 + kingPos1]]) {
				max_value = KE_defense_value[rel[p * 100 + kingPos1]];
			}
			jin[1] += max_value;
		}
	}

	/**
	 * Scores each type-4 piece at its own square, taking the best of offense against the opposing
	 * king, defense near its own king and closeness to square 55.
	 */
	private void EvalGI()
	{
		int i;
		int p;
		int max_value;
		int friend_num = bann.komain[0].komanum[4];
		int enemy_num = bann.komain[1].komanum[4];
		for (i = 0; i < friend_num; i++) {
			/* 利き */
			p = bann.komain[0].komapos[4][i];
			// -30 is at or below every value in the three GI tables, so unlike the -10 floors
			// elsewhere it never raises the result.
			max_value = -30;
			if (max_value < GI_offense_value[rel[p * 100 + kingPos1]]) {
				max_value = GI_offense_value[rel[p * 100 + kingPos1]];
			}
			if (max_value < GI_defense_value[rel[p * 100 + kingPos0]]) {
				max_value = GI_defense_value[rel[p * 100 + kingPos0]];
			}
			if (max_value < GI_center_value[rel[p * 100 + 55]]) {
				max_value = GI_center_value[rel[p * 100 + 55]];
			}
			jin[0] += max_value;
		}
		for (i = 0; i < enemy_num; i++) {
			/* 利き */
			p = bann.komain[1].komapos[4][i];
			max_value = -30;
			if (max_value < GI_offense_value[rel[p * 100 + kingPos0]]) {
				max_value = GI_offense_value[rel[p * 100 + kingPos0]];
			}
			if (max_value < GI_defense_value[rel[p * 100 + kingPos1]]) {
				max_value = GI_defense_value[rel[p * 100 + kingPos1]];
			}
			if (max_value < GI_center_value[rel[p * 100 + 55]]) {
				max_value = GI_center_value[rel[p * 100 + 55]];
			}
			jin[1] += max_value;
		}
	}

	/*
	 * 局面の評価
	 */
	public int Eval(int turn)
	{
		// score and tokuten are indexed by side, 0 and 1, matching komain and motidata.
		int score[] = { 0, 0 };
		int tokuten[] = { 0, 0 };
		int i;
		// These must be set before the helpers below, because every table lookup in them measures
		// against these two squares.
		kingPos0 = bann.komain[0].komapos[14][0];
		kingPos1 = bann.komain[1].komapos[14][0];
		/**
		 * 駒の利きの評価
		 */
		jin[1] = 0;
		jin[0] = 0;
		katasa[1] = 0;
		katasa[0] = 0;
		/**
		 * 駒の損得によるスコア
		 */
		tokuten[0] = 0;
		tokuten[1] = 0;
		// Board material: the count of each type times its toku value. For example, two type-13
		// pieces add 2 * 70 = 140.
		for (i = 1; i <= 14; i++) {
			tokuten[0] += bann.komain[0].komanum[i] * toku[i];
			tokuten[1] += bann.komain[1].komanum[i] * toku[i];
		}
		// Hand index 1 is capped at five pieces: seven held score 5 * 5 = 25, three held score 15.
		score[0] = tokuten[0] + ((5 <= bann.motidata[0][1]) ? 5 * mhyou[0] : (bann.motidata[0][1] * mhyou[0]));
		score[1] = tokuten[1] + ((5 <= bann.motidata[1][1]) ? 5 * mhyou[0] : (bann.motidata[1][1] * mhyou[0]));
		// Slots 1..6 score hand indices 2, 3, 4, 13, 5, 6 at 30, 30, 70, 90, 120 and 135 each.
		for (i = 1; i < 7; i++) {
			score[0] += bann.motidata[0][data[i]] * mhyou[i];
			score[1] += bann.motidata[1][data[i]] * mhyou[i];
		}
		// The helpers only add to jin, so they rely on the zeroing above; their order among
		// themselves does not change the sum.
		EvalKY();
		EvalKE();
		EvalGI();
		EvalKI();
		EvalNARI();
		EvalKAUM();
		EvalHIRY();
		// SetSibariArray runs here, after the placement helpers and before EvalKatasa and the
		// getexistsibari checks below.
		bann.SetSibariArray();
		// turn 1 scores side 0's king and writes katasa[0]; turn -1 scores side 1's king and
		// writes katasa[1].
		EvalKatasa(1, bann.komain[0].komapos[14][0]);
		EvalKatasa(-1, bann.komain[1].komapos[14][0]);
		if (bann.getexistsibari(0) != 0) {
			katasa[0] += 10;
		}
		if (bann.getexistsibari(1) != 0) {
			katasa[1] += 10;
		}
		int atari = GetAtariPoint(-turn, exchange);
		// Side 0's net minus side 1's net, plus the GetAtariPoint term multiplied by turn. For
		// example, 1000 + (-40) - 20 = 940 against 950 gives -10 before that term.
		return score[0] + jin[0] - katasa[0] - ((score[1] + jin[1] - katasa[1])) + (atari * turn);
	}

	/**
	 * Same pattern as EvalGI for type-13 pieces, but without the centre table, so only offense
	 * toward the opposing king and defense near the owner's king count.
	 */
	private void EvalKI()
	{
		int i;
		int p;
		int max_value;
		int friend_num = bann.komain[0].komanum[13];
		int enemy_num = bann.komain[1].komanum[13];
		for (i = 0; i < friend_num; i++) {
			/* 利き */
			p = bann.komain[0].komapos[13][i];
			max_value = -30;
			if (max_value < KI_offense_value[rel[p * 100 + kingPos1]]) {
				max_value = KI_offense_value[rel[p * 100 + kingPos1]];
			}
			if (max_value < KI_defense_value[rel[p * 100 + kingPos0]]) {
				max_value = KI_defense_value[rel[p * 100 + kingPos0]];
			}
			jin[0] += max_value;
		}
		for (i = 0; i < enemy_num; i++) {
			/* 利き */
			p = bann.komain[1].komapos[13][i];
			max_value = -30;
			if (max_value < KI_offense_value[rel[p * 100 + kingPos0]]) {
				max_value = KI_offense_value[rel[p * 100 + kingPos0]];
			}
			if (max_value < KI_defense_value[rel[p * 100 + kingPos1]]) {
				max_value = KI_defense_value[rel[p * 100 + kingPos1]];
			}
			jin[1] += max_value;
		}
	}

	/**
	 * Applies the GI-style three-table maximum (offense, defense, centre at 55) to each piece of
	 * types 7 through 10, in both sides' lists.
	 */
	private void EvalNARI()
	{
		int koma;
		int i;
		int p;
		int max_value;
		for (koma = 7; koma <= 10; koma++) {
			int friend_num = bann.komain[0].komanum[koma];
			int enemy_num = bann.komain[1].komanum[koma];
			for (i = 0; i < friend_num; i++) {
				p = bann.komain[0].komapos[koma][i];
				max_value = -30;
				if (max_value < NARI_offense_value[rel[p * 100 + kingPos1]]) {
					max_value = NARI_offense_value[rel[p * 100 + kingPos1]];
				}
				if (max_value < NARI_defense_value[rel[p * 100 + kingPos0]]) {
					max_value = NARI_defense_value[rel[p * 100 + kingPos0]];
				}
				if (max_value < NARI_center_value[rel[p * 100 + 55]]) {
					max_value = NARI_center_value[rel[p * 100 + 55]];
				}
				jin[0] += max_value;
			}
			for (i = 0; i < enemy_num; i++) {
				p = bann.komain[1].komapos[koma][i];
				max_value = -30;
				if (max_value < NARI_offense_value[rel[p * 100 + kingPos0]]) {
					max_value = NARI_offense_value[rel[p * 100 + kingPos0]];
				}
				if (max_value < NARI_defense_value[rel[p * 100 + kingPos1]]) {
					max_value = NARI_defense_value[rel[p * 100 + kingPos1]];
				}
				if (max_value < NARI_center_value[rel[p * 100 + 55]]) {
					max_value = NARI_center_value[rel[p * 100 + 55]];
				}
				jin[1] += max_value;
			}
		}
	}

	/**
	 * 玉の周囲の守りの堅さの評価
	 */
	private void EvalKatasa(int turn, int kingPos)
	{
		int myside;
		int enemyside;
		int i;
		int kanpaipoint = 0;
		int kanpaibannflag = 0;
		int emptyflag = 0;
		int forcekaihiflag = 0;
		// turn 1 scores side 0's king: enemyside 0 is the side whose katasa is written, and myside
		// 1 is the side whose control counts (kikinum plus kikinum2). turn -1 swaps both.
		if (turn == 1) {
			enemyside = 0;
		} else {
			enemyside = 1;
		}
		if (turn == 1) {
			myside = 1;
		} else {
			myside = 0;
		}
		KT_kana[0] = 0;
		KT_kana[1] = 0;
		// Set when myside holds hand index 4 or 13; it lets a contested empty neighbour score the
		// full weight below.
		forcekaihiflag = (bann.motidata[myside][4] != 0 || bann.motidata[myside][13] != 0) ? 1 : 0;
		for (i = 0; i < 19; i++) {
			// Targets below 11 are skipped before isbannai is consulted; others off the board are
			// skipped by isbannai.
			if (!(kingPos + KT_root[i] * turn < 11)) {
				if (!bann.isbannai(kingPos + KT_root[i] * turn))
					continue;

				if (i < 8) {
					// Pieces whose code times turn is 4, 13 or 11 lower the penalty later, by 12
					// each when adjacent.
					if (bann.bann[kingPos + KT_root[i] * turn] * turn == 4
							|| bann.bann[kingPos + KT_root[i] * turn] * turn == 13
							|| bann.bann[kingPos + KT_root[i] * turn] * turn == 11) {
						KT_kana[0]++;
					}
					// A neighbour controlled by myside adds half its weight and sets its bit.
					// Outnumbering enemyside's control there adds a quarter more. For offset -1
					// (weight 20) that gives 10, or 15. A tie on an empty square while
					// forcekaihiflag is set adds another full 20.
					if (bann.kikinum[myside][kingPos + KT_root[i] * turn]
							+ bann.kikinum2[myside][kingPos + KT_root[i] * turn] != 0) {
						kanpaipoint += KT_point[i] / 2;
						kanpaibannflag |= KT_movable[i];
						if (bann.kikinum[myside][kingPos + KT_root[i] * turn] + bann.kikinum2[myside][kingPos + KT_root[i] * turn]
								> bann.kikinum[enemyside][kingPos + KT_root[i] * turn]
										+ bann.kikinum2[enemyside][kingPos + KT_root[i] * turn]) {
							kanpaipoint += KT_point[i] >> 2;
						}
						if (bann.kikinum[myside][kingPos + KT_root[i] * turn] + bann.kikinum2[myside][kingPos + KT_root[i] * turn]
								== bann.kikinum[enemyside][kingPos + KT_root[i] * turn]
										+ bann.kikinum2[enemyside][kingPos + KT_root[i] * turn]
								&& bann.bann[kingPos + KT_root[i] * turn] == 0 && forcekaihiflag == 1)
							kanpaipoint += KT_point[i];
					} else if (bann.bann[kingPos + KT_root[i] * turn] == 0) {
						/* 味方の利きのない空きマス */
						emptyflag |= KT_movable[i];
					}
				} else {
					// Keeps outer targets within two files and two ranks of the king. For example,
					// 21 - 2 = 19 is skipped, because its units digit 9 is eight ranks from 1, not
					// two.
					if (Math.abs((kingPos + KT_root[i] * turn) / 10 - kingPos / 10) > 2)
						continue;
					if (Math.abs((kingPos + KT_root[i] * turn) % 10 - kingPos % 10) > 2)
						continue;
					if (bann.bann[kingPos + KT_root[i] * turn] * turn == 4
							|| bann.bann[kingPos + KT_root[i] * turn] * turn == 13
							|| bann.bann[kingPos + KT_root[i] * turn] * turn == 11) {
						KT_kana[1]++;
					}
					// Outer squares score their full weight, but only when myside controls them;
					// they never touch the flags.
					if (bann.kikinum[myside][kingPos + KT_root[i] * turn]
							+ bann.kikinum2[myside][kingPos + KT_root[i] * turn] == 0)
						continue;
					kanpaipoint += KT_point[i];
				}
			}
		}
		// For example, two adjacent and three outer counted pieces subtract 2 * 12 + 3 * 2 = 30.
		kanpaipoint -= KT_kana[0] * 12 + KT_kana[1] * 2;
		if (kanpaibannflag != 0) {
			// 0xbd covers the six neighbours in the two adjacent files, leaving out the two in the
			// king's own file. So +30 applies when none of those six is an empty uncontrolled
			// square, and +20 more when no neighbour at all is.
			if ((emptyflag & 0xbd) == 0) {
				kanpaipoint += 30;
				if (emptyflag == 0) {
					kanpaipoint += 20;
				}
			}
		}
		/**
		 * 玉の片側の列に利きのない空きマスがないとき
		 */
		if (((emptyflag & 0x29) == 0 || (emptyflag & 0x94) == 0)) {
			// 0x29 is the file at +9/+10/+11 (times turn) and 0x94 the file at -9/-10/-11; this
			// fires if either file has no empty uncontrolled square.
			kanpaipoint += 10;
		}
		/**
		 * 玉の両側の列に味方の利きがあるとき
		 */
		if (((kanpaibannflag & 0x29) != 0 && (kanpaibannflag & 0x94) != 0)) {
			// Fires when myside controls at least one square in each neighbouring file.
			kanpaipoint += 10;
		}
		// Negative totals, possible after the piece deductions, are clamped to 0 so the penalty
		// never helps the side.
		katasa[enemyside] = (kanpaipoint >= 0) ? kanpaipoint : 0;
		return;
	}

	/**
	 * Pieces of types 5 and 11 share one loop: indices below the type-5 count read komapos[5], and
	 * the rest read komapos[11]. Each piece slides along all four diagonals up to and including
	 * the first occupied square. Only offense toward the opposing king is scored, with the -10
	 * floor.
	 */
	private void EvalKAUM()
	{
		int i;
		int j;
		int m;
		int p;
		int max_value;
		int friend_num2 = bann.komain[0].komanum[11];
		int enemy_num2 = bann.komain[1].komanum[11];
		int friend_num = bann.komain[0].komanum[5];
		int enemy_num = bann.komain[1].komanum[5];
		for (i = 0; i < friend_num + friend_num2; i++) {
			/* 利き */
			if (i < friend_num) {
				p = bann.komain[0].komapos[5][i];
			} else {
				p = bann.komain[0].komapos[11][i - friend_num];
			}
			max_value = -10;
			for (j = 0; KAUM_angle[j] != 0; j++) {
				m = KAUM_angle[j] + p;
				while (bann.isbannai(m)) {
					if (max_value < KAUM_offense_value[rel[m * 100 + kingPos1]]) {
						max_value = KAUM_offense_value[rel[m * 100 + kingPos1]];
					}
					if (bann.bann[m] != 0) {
						break;
					}
					m += KAUM_angle[j];
				}
			}
			jin[0] += max_value;
		}
		for (i = 0; i < enemy_num + enemy_num2; i++) {
			/* 利き */
			if (i < enemy_num) {
				p = bann.komain[1].komapos[5][i];
			} else {
				p = bann.komain[1].komapos[11][i - enemy_num];
			}
			max_value = -10;
			for (j = 0; KAUM_angle[j] != 0; j++) {
				// Same scan as the side 0 loop, written as a for with explicit breaks; the
				// off-board break and the blocker break both end one direction.
				for (m = KAUM_angle[j] + p;; m += KAUM_angle[j]) {
					if (bann.isbannai(m)) {
						if (max_value < KAUM_offense_value[rel[m * 100 + kingPos0]]) {
							max_value = KAUM_offense_value[rel[m * 100 + kingPos0]];
						}
						if (bann.bann[m] != 0) {
							break;
						}
					} else {
						break;
					}
				}
			}
			jin[1] += max_value;
		}
	}

	/**
	 * Like EvalKAUM but for types 6 and 12 along the four orthogonal directions. Each reached
	 * square scores offense toward the opposing king and the centre table at 55; there is no
	 * defense term.
	 */
	private void EvalHIRY()
	{
		int i;
		int j;
		int m;
		int p;
		int max_value;
		int friend_num2 = bann.komain[0].komanum[12];
		int enemy_num2 = bann.komain[1].komanum[12];
		int friend_num = bann.komain[0].komanum[6];
		int enemy_num = bann.komain[1].komanum[6];
		for (i = 0; i < friend_num + friend_num2; i++) {
			/* 利き */
			if (i < friend_num) {
				p = bann.komain[0].komapos[6][i];
			} else {
				p = bann.komain[0].komapos[12][i - friend_num];
			}
			max_value = -10;
			for (j = 0; HIRY_angle[j] != 0; j++) {
				for (m = HIRY_angle[j] + p;; m += HIRY_angle[j]) {
					if (bann.isbannai(m)) {
						if (max_value < HIRY_offense_value[rel[m * 100 + kingPos1]]) {
							max_value = HIRY_offense_value[rel[m * 100 + kingPos1]];
						}
						if (max_value < HIRY_center_value[rel[m * 100 + 55]]) {
							max_value = HIRY_center_value[rel[m * 100 + 55]];
						}
						if (bann.bann[m] != 0) {
							break;
						}
					} else {
						break;
					}
				}
			}
			jin[0] += max_value;
		}
		for (i = 0; i < enemy_num + enemy_num2; i++) {
			/* 利き */
			if (i < enemy_num) {
				p = bann.komain[1].komapos[6][i];
			} else {
				p = bann.komain[1].komapos[12][i - enemy_num];
			}
			max_value = -10;
			for (j = 0; HIRY_angle[j] != 0; j++) {
				for (m = HIRY_angle[j] + p;; m += HIRY_angle[j]) {
					if (bann.isbannai(m)) {
						if (max_value < HIRY_offense_value[rel[m * 100 + kingPos0]]) {
							max_value = HIRY_offense_value[rel[m * 100 + kingPos0]];
						}
						if (max_value < HIRY_center_value[rel[m * 100 + 55]]) {
							max_value = HIRY_center_value[rel[m * 100 + 55]];
						}
						if (bann.bann[m] != 0) {
							break;
						}
					} else {
						break;
					}
				}
			}
			jin[1] += max_value;
		}
	}

	/**
	 * Returns the table index for square pos1 seen from pos2. For example, pos1 = 53 and pos2 = 71
	 * give rank 2 and file -2, so 2 * 10 + 2 + 80 = 102.
	 */
	private int GetRelativePos(int pos1, int pos2)
	{
		int rank = (pos1 % 10) - (pos2 % 10); // 位置の段の差
		int file = (pos1 / 10) - (pos2 / 10); // 位置の筋の差
		// The file difference is folded to its absolute value, so mirror-image files share an
		// entry, while the sign of the rank difference is kept; equal squares map to 80.
		return rank * 10 + ((file < 0) ? -file : file) + 80;
	}

}
