/*
 * Unit tests for KihuList, the move record tied to a BannData board. They cover KIF and KI2
 * notation, loading KIF from this app and from other programs, problem text for 詰将棋 and 勝ち切れ,
 * moving through the record, 待った, 千日手 and reversing sides. mv plays moves with the same steps as
 * the screen, so the record, board, turn and counters stay in step.
 */
package jp.cytatia.search;

import static org.junit.Assert.*;

import org.junit.Test;

public class KihuListTest
{
	/**
	 * JUnit makes a new instance for each test, so every test starts with its own empty board and
	 * record.
	 */
	BannData b = new BannData();
	KihuList k = new KihuList(b);
	/* ７六歩 ３四歩 ２二角成 同銀 ５五角打 */
	static final int[] GAME = { m(77, 76), m(33, 34), m(88, 22) + 0x8000, m(31, 22), m(5, 55) };

	/**
	 * Drops use a small from value, as in m(5, 55) for the 角打.
	 */
	static int m(int from, int to)
	{
		return from * 128 + to;
	}

	/* 画面 (CytaTiaView.Proceed) と同じ手順で指す */
	void mv(int... tes)
	{
		// WriteKihu runs before Susumeru, so the notation is made from the board as it was before
		// the move; nowtesuu and maxtesuu grow together, and the hash is updated last.
		for (int te : tes) {
			assertTrue(b.IsEnable(k.teban, te, true));
			k.WriteKihu(te, 0);
			b.Susumeru(k.teban, te);
			k.teban *= -1;
			k.nowtesuu++;
			k.maxtesuu++;
			k.setKihuHash();
		}
	}

	void start()
	{
		b.BannSyoki(0);
		k.Reset();
		mv(GAME);
	}

	@Test
	public void kifRoundTrip()
	{
		// player[1] = 4 appears in the header as レベル３ for 後手.
		k.player[1] = 4;
		start();
		assertEquals("▲２二角成", k.getTriangleString(2) + k.kihuKI2[3]);
		assertEquals("△同　銀", k.getTriangleString(3) + k.kihuKI2[4]);
		String kif = k.getKIFString(0);
		assertTrue(kif, kif.contains("手合割：平手\n先手：人間\n後手：レベル３\n")
			&& kif.contains("   3 ２二角成(88)\n   4 同　銀(31)\n   5 ５五角打\n"));
		BannData b2 = new BannData();
		KihuList k2 = new KihuList(b2);
		// Loading the written KIF must rebuild the same board, turn, players and moves, and must
		// write the same text again.
		assertTrue(k2.LoadKIF(null, null, kif, true));
		assertArrayEquals(b.bann, b2.bann);
		assertEquals(5, k2.nowtesuu);
		assertEquals(-1, k2.teban);
		assertEquals(4, k2.player[1]);
		assertArrayEquals(k.kihu, k2.kihu);
		assertEquals(kif, k2.getKIFString(0));
	}

	@Test
	public void loadOtherKif()
	{
		// A KIF from another program, with CRLF endings, times, a comment line, 投了 and a closing
		// line.
		String kif = "# ---- Kifu for Windows ----\r\n開始日時：2023/04/01\r\n手合割：平手　\r\n先手：羽生\r\n後手：藤井\r\n"
			+ "手数----指手---------消費時間--\r\n   1 ７六歩(77)   ( 0:01/00:00:01)\r\n   2 ３四歩(33)   ( 0:02/00:00:02)\r\n"
			+ "   3 ２二角不成(88) ( 0:03/00:00:04)\r\n*コメント\r\n   4 同　銀(31)   ( 0:01/00:00:03)\r\n"
			+ "   5 ４五角打     ( 0:05/00:00:09)\r\n   6 投了\r\nまで5手で先手の勝ち\r\n";
		// Loaded with false, the record holds 5 moves but the board stays at move 0 until Last.
		assertTrue(k.LoadKIF(null, null, kif, false));
		assertEquals(0, k.nowtesuu);
		assertEquals(5, k.maxtesuu);
		// Names that are not the app's player labels load as 0.
		assertEquals(0, k.player[0] + k.player[1]);
		// 不成 stores the move without the 0x8000 bit.
		assertEquals(m(88, 22), k.kihu[3]);
		k.Last();
		assertEquals(5, b.bann[45]);
		// 駒落ちは上手 (-1) から
		assertTrue(k.LoadKIF(null, null, "手合割：香落ち\n上手：レベル０\n   1 １一角(22)\n", true));
		assertEquals(-1, k.init_teban);
		assertEquals(1, k.player[1]);
		assertEquals(-5, b.bann[11]);
		assertEquals("△", k.getTriangleString(0));
		// An illegal move or an unknown handicap makes LoadKIF return false.
		assertFalse(k.LoadKIF(null, null, "手合割：平手\n   1 ７五歩(77)\n", true));
		assertFalse(k.LoadKIF(null, null, "手合割：八枚落ち\n", true));
	}

	@Test
	public void problemText()
	{
		int[] p = new int[128], m0 = new int[16];
		p[51] = -14;
		p[53] = 13;
		p[12] = -8;
		m0[13] = 1;
		m0[1] = 2;
		// Builds a 詰将棋 board directly: 後手's 玉 on 51, a 金 on 53, another 後手 piece on 12, and 先手
		// holding a 金 and two 歩.
		b.copyBoard(p, m0, new int[16]);
		String s = k.getBoardString();
		assertTrue(s, s.contains(" ・ ・ ・ ・v玉 ・ ・ ・ ・|一\n") && s.contains("先手の持駒：金　歩二"));
		b.BannSyoki(0);
		// Reading the text back must give the same text, 先手 to move and the same initial board.
		assertTrue(k.ReadTumeShogi("q", s));
		assertEquals(s, k.getBoardString());
		assertEquals(1, k.teban);
		assertArrayEquals(p, k.init_bann);
		mv(m(53, 52));
		String kif = k.getKIFString(0);
		assertTrue(kif, kif.startsWith(s) && kif.contains("   1 ５二金(53)\n"));
		b.BannSyoki(0);
		assertTrue(k.LoadKIF(null, null, kif, true));
		assertEquals(13, b.bann[52]);
		assertEquals(1, k.nowtesuu);
		// 残り全部 gives 後手 every piece that is not on the board or in 先手's hand, e.g. 18 - 2 = 16
		// pawns and 4 - 1 - 1 = 2 golds.
		assertTrue(k.ReadTumeShogi("q", s.replace("後手の持駒：なし", "後手の持駒：残り全部")));
		assertEquals(16, b.motidata[1][1]);
		assertEquals(3, b.motidata[1][2]);
		assertEquals(2, b.motidata[1][13]);
		// A board with no 玉 is refused.
		assertFalse(k.ReadTumeShogi("q", s.replace("v玉", " ・")));
	}

	@Test
	public void ki2()
	{
		int[] p = new int[128], m0 = new int[16];
		p[99] = 14;
		p[51] = -14;
		p[69] = p[59] = p[49] = 13;
		p[24] = 4;
		m0[13] = 1;
		b.copyBoard(p, m0, new int[16]);
		// Three golds on 69, 59 and 49 reach 58, so each needs 左, 直 or 右, and a gold in hand gives
		// 打; the silver on 24 moving to 13 needs 成 or 不成.
		String[] want = { "５八金左", "５八金直", "５八金右", "５八金打", "１三銀不成", "１三銀成" };
		int[] te = { m(69, 58), m(59, 58), m(49, 58), m(4, 58), m(24, 13), m(24, 13) + 0x8000 };
		boolean[] to = new boolean[128];
		// setMovable marks the squares the piece on 24 can reach; with 4 as from it marks the drop
		// squares for the gold in hand.
		k.setMovable(1, 24, to);
		assertTrue(to[13] && to[23] && to[33] && to[15] && to[35] && !to[25] && !to[14]);
		k.setMovable(1, 4, to);
		assertTrue(to[58] && !to[59] && !to[0]);
		for (int i = 0; i < te.length; i++) {
			// Each move is written as move 1 on the same board and never played, so kihuKI2[1]
			// holds only its notation.
			k.WriteKihu(te[i], 0);
			assertEquals(want[i], k.kihuKI2[1]);
		}
	}

	@Test
	public void navigation()
	{
		start();
		int[] end = b.bann.clone();
		// Two steps back, the board is as after move 3, with 先手's promoted 角 (11) on 22; maxtesuu
		// stays 5.
		k.Prev();
		k.Prev();
		assertEquals(11, b.bann[22]);
		assertEquals(-1, k.teban);
		assertEquals(5, k.maxtesuu);
		k.First();
		assertArrayEquals(k.init_bann, b.bann);
		assertEquals(1, k.teban);
		assertTrue(k.Next());
		k.Last();
		assertArrayEquals(end, b.bann);
		assertFalse(k.Next());
		// Matta(2) removes the last two moves, so maxtesuu drops to 3 and 先手 again holds the
		// bishop taken on move 3.
		k.Matta(2);
		assertEquals(3, k.maxtesuu);
		assertEquals(-1, k.teban);
		assertEquals(1, b.motidata[0][5]);
		assertEquals(0, b.motidata[1][5]);
		// A count larger than the record goes back to the start.
		k.Matta(9);
		assertEquals(0, k.nowtesuu);
		assertArrayEquals(k.init_bann, b.bann);
	}

	@Test
	public void sennichite()
	{
		b.BannSyoki(0);
		k.Reset();
		// Both sides move a piece out and back, so the start position recurs every 4 plies.
		int[] loop = { m(69, 68), m(41, 42), m(68, 69), m(42, 41) };
		for (int i = 0; i < 12; i++) {
			// Each move is first tried on the board and undone, so IsSennnitite sees it before it
			// is recorded; only the 12th move, the fourth appearance of the start position, counts
			// as 千日手.
			b.Susumeru(k.teban, loop[i % 4]);
			assertEquals(i == 11, k.IsSennnitite());
			b.Modosu();
			mv(loop[i % 4]);
		}
	}

	@Test
	public void reverseAndKatikire()
	{
		k.player[0] = 3;
		start();
		k.Prev();
		String kif = k.getKIFString(0);
		// Reversing swaps the sides: the player numbers change places, init_teban becomes -1 and
		// the board is turned, while the KIF text stays the same.
		assertTrue(k.ReverseKihu());
		assertEquals(-1, k.isrev);
		assertEquals(-1, k.init_teban);
		assertEquals(4, k.nowtesuu);
		assertEquals(5, k.maxtesuu);
		assertEquals(3, k.player[1]);
		assertEquals(4, b.bann[88]);
		assertEquals("▲", k.getTriangleString(0));
		assertEquals(kif, k.getKIFString(0));
		// 勝ち切れ: 最後の手 (▲５五角打) の前が問題局面
		assertTrue(k.ReadKatikireShogi("q", new StringBuffer(kif)));
		k.Prev();
		assertEquals(1, k.teban);
		assertEquals(-4, b.bann[22]);
		// 最後が後手の手なら人間側が下になるよう反転
		assertTrue(k.ReadKatikireShogi("q", new StringBuffer(k.getKIFString(4))));
		k.Prev();
		assertEquals(1, k.teban);
		assertEquals(-11, b.bann[88]);
		// A KIF with no moves is refused.
		assertFalse(k.ReadKatikireShogi("q", new StringBuffer("手合割：平手\n")));
	}
}
