/*
 * Tests Search on positions built by BannDataTest.pos or the opening setup. They cover mate
 * solving (TumeSolve), the defender's reply (TumeDefence), refusal of a pawn-drop mate, and Think
 * at every level. Several checks compare b.bann with a snapshot, so a search must undo every trial
 * move it makes.
 */
package jp.cytatia.search;

import static org.junit.Assert.*;

import org.junit.Test;

public class SearchTest
{
	/* 受け方の持ち駒 (詰将棋の習い: 残りの駒) */
	static final String DEF = "00b00b00c00c00d00d00m00m00m00e00f";

	/**
	 * One KihuList instance is shared by the Debug and the Search, so both see the same move
	 * record.
	 */
	static Search search(BannData b)
	{
		KihuList k = new KihuList(b);
		return new Search(b, new Debug(b, k), k, 20000, 10000, 10);
	}

	@Test
	public void tumeSolveAndDefence()
	{
		/* 1手詰: 5一玉 5三歩 持ち駒 金 → 5二金 (攻め方に玉なし) */
		BannData b = BannDataTest.pos("51n53A00M" + DEF, 1);
		Search s = search(b);
		// The snapshot lets the test prove that TumeSolve and the Susumeru/Modosu pair leave the
		// board unchanged.
		int[] before = b.bann.clone();
		assertEquals(4 * 128 + 52, s.TumeSolve(1, 3));
		assertArrayEquals(before, b.bann);
		/* 的外れの王手 4一金 には逃れる応手 */
		b.Susumeru(1, 4 * 128 + 41);
		int te = s.TumeDefence(-1, 3);
		// A false tumeResult means the defender escaped the check.
		assertFalse(s.tumeResult);
		assertTrue(b.IsEnable(-1, te, true));
		b.Modosu();
		assertArrayEquals(before, b.bann);

		/* 3手詰: 6一玉 5三成銀 持ち駒 飛角角銀桂桂香 */
		b = BannDataTest.pos("61n53J00F00E00E00D00C00C00B" + DEF, 1);
		s = search(b);
		// A result of 0 means no mate was found at that depth: depth 1 finds none here, and depth
		// 3 finds the three-move mate.
		assertEquals(0, s.TumeSolve(1, 1));
		te = s.TumeSolve(1, 3);
		b.Susumeru(1, te);
		assertTrue(b.IsOute(-1));
		te = s.TumeDefence(-1, 2);
		assertTrue(s.tumeResult);
		b.Susumeru(-1, te);
		b.Susumeru(1, s.TumeSolve(1, 1));
		assertTrue(b.IsTumi(-1));
	}

	@Test
	public void pawnDropMateRefused()
	{
		/* 1一玉に 1二歩打 は打ち歩詰め: 1五香 3二金 5九玉 持ち駒 歩 */
		BannData b = BannDataTest.pos("11n15B32M59N00A00d", 1);
		Search s = search(b);
		assertEquals(0, s.TumeSolve(1, 1));
		for (int lv : new int[] { -1, 6 }) {
			int te = s.Think(1, lv);
			assertNotEquals(12, te);
			assertTrue(b.IsEnable(1, te, true));
		}
	}

	@Test
	public void thinkEveryLevel()
	{
		BannData b = new BannData();
		b.BannSyoki(0);
		Search s = search(b);
		int[] before = b.bann.clone();
		for (int lv : new int[] { -1, 1, 2, 3, 4, 5, 6 }) {
			long t = System.currentTimeMillis();
			int te = s.Think(1, lv);
			// Each level must return within 8000 ms.
			assertTrue(System.currentTimeMillis() - t < 8000);
			assertTrue("level " + lv, b.IsEnable(1, te, true));
			assertArrayEquals(before, b.bann);
		}
		/* 詰みがあれば詰ます: 5一玉 5三歩 5九玉 持ち駒 金 */
		b = BannDataTest.pos("51n53A59N00M", 1);
		assertEquals(4 * 128 + 52, search(b).Think(1, 1));
	}
}
