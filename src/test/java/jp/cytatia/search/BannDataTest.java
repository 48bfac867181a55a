/*
 * Unit tests for BannData's move rules and Jyouseki's position strings, run without Android. Moves
 * are packed as from*128+to, with 0x8000 added for promotion and a small from value for a drop
 * from hand, as the test's comments (打, 持っていない金) show. pos builds a position from a Jyouseki
 * string and perft counts legal move sequences. The tests check generation, legality, mate, pins,
 * undo, handicap setups, string round trips and EvalS's capture score.
 */
package jp.cytatia.search;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class BannDataTest
{
	/* 局面を Jyouseki の書式 (筋段駒, 00=持ち駒) で作る */
	static BannData pos(String s, int teban)
	{
		// Decoding and then DecodeCheck fills b; teban is the side to move passed to DecodeCheck.
		BannData b = new BannData();
		Jyouseki j = new Jyouseki();
		byte[] l = j.decode(s);
		j.DecodeCheck(l, l.length, b, teban);
		return b;
	}

	/**
	 * Counts positions d plies deep: each generated move is made, skipped if it leaves the mover's
	 * king in check, and always undone, so b ends as it started.
	 */
	static long perft(BannData b, int teban, int d)
	{
		// Room for 600 generated moves from one position.
		int[] out = new int[600];
		int n = b.GenerateMoves(teban, out);
		long c = 0;
		for (int i = 0; i < n; i++) {
			b.Susumeru(teban, out[i]);
			if (!b.IsOute(teban)) c += d == 1 ? 1 : perft(b, -teban, d - 1);
			b.Modosu();
		}
		return c;
	}

	@Test
	public void movesAndDrops()
	{
		BannData b = new BannData();
		b.BannSyoki(0);
		// Three plies from the even start give 25470 legal sequences.
		assertEquals(25470, perft(b, 1, 3));
		assertTrue(b.IsEnable(1, 77 * 128 + 76, true));
		assertFalse(b.IsEnable(1, 77 * 128 + 75, false));
		assertFalse(b.IsEnable(1, 28 * 128 + 25, false)); // 飛車は歩を越えない
		assertFalse(b.IsEnable(-1, 77 * 128 + 76, false)); // 相手の駒
		b = pos("59N55A51n00A00C00B", 1);
		assertFalse(b.IsEnable(1, 53, false)); // 二歩
		assertTrue(b.IsEnable(1, 43, true));
		assertFalse(b.IsEnable(1, 41, false)); // 行き所のない歩
		assertFalse(b.IsEnable(1, 128 + 41, false));
		assertTrue(b.IsEnable(1, 128 + 42, true));
		assertFalse(b.IsEnable(1, 256 + 42, false)); // 桂
		assertTrue(b.IsEnable(1, 256 + 43, true));
		assertFalse(b.IsEnable(1, 256 + 55, false)); // 駒の上
		assertFalse(b.IsEnable(1, 4 * 128 + 43, false)); // 持っていない金
		assertFalse(b.IsEnable(1, 43 + 0x8000, false));
		assertTrue(b.IsEnable(1, 55 * 128 + 54, true));
		assertFalse(b.IsEnable(1, 55 * 128 + 53, false));
	}

	@Test
	public void promotion()
	{
		// Pieces are placed so that promotion is optional for some moves and forced for others;
		// gen is sorted for the binary searches.
		BannData b = pos("59N51n12A14A34C26D73D", 1);
		int[] out = new int[600];
		int n = b.GenerateMoves(1, out);
		int[] gen = Arrays.copyOf(out, n);
		Arrays.sort(gen);
		for (int te : new int[] { 14 * 128 + 13, 14 * 128 + 13 + 0x8000, 73 * 128 + 64 + 0x8000, 12 * 128 + 11 + 0x8000,
				34 * 128 + 22 + 0x8000 }) {
			assertTrue(b.IsEnable(1, te, true));
			assertTrue(Arrays.binarySearch(gen, te) >= 0);
		}
		// These unpromoted moves are not generated and are refused with true, but are accepted
		// with false.
		for (int te : new int[] { 12 * 128 + 11, 34 * 128 + 22 }) {
			assertTrue(b.IsEnable(1, te, false)); // 画面側が成りを付ける
			assertFalse(b.IsEnable(1, te, true));
			assertTrue(Arrays.binarySearch(gen, te) < 0);
		}
		assertFalse(b.IsEnable(1, 26 * 128 + 25 + 0x8000, false));
		assertFalse(b.IsEnable(1, 59 * 128 + 58 + 0x8000, false));
		// After the promoting move, the piece on 11 is stored as 7.
		b.Susumeru(1, 12 * 128 + 11 + 0x8000);
		assertEquals(7, b.bann[11]);
	}

	@Test
	public void checkMateAndPin()
	{
		BannData b = pos("51n53A59N00M", 1);
		assertFalse(b.IsTumi(-1));
		// A gold drop (from 4) on 52 mates, with one attacker on 51, coming from 52.
		b.Susumeru(1, 4 * 128 + 52);
		assertTrue(b.IsOute(-1));
		assertTrue(b.IsTumi(-1));
		assertEquals(1, b.getkikinum(0, 51));
		assertEquals(52, b.getkikiplace(0, 51, 0));
		b.Modosu();
		// The same drop on 41 gives check but not mate.
		b.Susumeru(1, 4 * 128 + 41);
		assertTrue(b.IsOute(-1));
		assertFalse(b.IsTumi(-1));
		// 合駒: 持ち駒がなければ詰み、歩があれば合駒できる
		b = pos("11n12b22c91F59N", -1);
		assertEquals(91, b.getkikiplace2(0, 11, 0));
		assertTrue(b.IsTumi(-1));
		assertFalse(pos("11n12b22c91F59N00a", -1).IsTumi(-1));
		// ピン
		b = pos("59N58D51f", 1);
		assertTrue(b.IsEnable(1, 58 * 128 + 47, false));
		assertFalse(b.IsEnable(1, 58 * 128 + 47, true));
		assertTrue(b.IsEnable(1, 58 * 128 + 57, true));
		// SetSibariArray must run before getexistsibari reads the pin data.
		b.SetSibariArray();
		assertTrue(b.getexistsibari(0) != 0);
		assertEquals(0, b.getexistsibari(1));
		// 打ち歩詰め: 歩を打つと詰む局面 (桂が歩を守る) / 守りがなければ玉が取れる
		b = pos("11n32D33M24C00A", 1);
		assertTrue(b.IsEnable(1, 12, true));
		b.Susumeru(1, 12);
		assertTrue(b.IsTumi(-1));
		b = pos("11n32D33M00A", 1);
		b.Susumeru(1, 12);
		assertTrue(b.IsOute(-1));
		assertFalse(b.IsTumi(-1));
	}

	@Test
	public void takeBackRestores()
	{
		BannData b = new BannData();
		b.BannSyoki(0);
		// Snapshots of the board, piece counts, hands and both attack tables; calling Modosu five
		// times must restore all of them.
		int[] bann = b.bann.clone(), k0 = b.komain[0].komanum.clone();
		int[][] m = { b.motidata[0].clone(), b.motidata[1].clone() };
		int[][] kk = { b.kikinum[0].clone(), b.kikinum[1].clone(), b.kikinum2[0].clone(), b.kikinum2[1].clone() };
		int[] tes = { 77 * 128 + 76, 33 * 128 + 34, 88 * 128 + 22 + 0x8000, 31 * 128 + 22, 5 * 128 + 45 };
		int teban = 1;
		for (int te : tes) {
			assertTrue(b.IsEnable(teban, te, true));
			b.Susumeru(teban, te);
			teban = -teban;
		}
		// After the five moves 後手 holds one bishop (hand index 5) and its silver (-4) stands on
		// 22, while 先手 has dropped its captured bishop on 45.
		assertEquals(1, b.motidata[1][5]);
		assertEquals(-4, b.bann[22]);
		assertEquals(5, b.bann[45]);
		for (int i = 0; i < tes.length; i++) b.Modosu();
		assertArrayEquals(bann, b.bann);
		assertArrayEquals(k0, b.komain[0].komanum);
		assertTrue(Arrays.deepEquals(m, b.motidata));
		assertTrue(Arrays.deepEquals(kk, new int[][] { b.kikinum[0], b.kikinum[1], b.kikinum2[0], b.kikinum2[1] }));
	}

	@Test
	public void handicap()
	{
		BannData b = new BannData();
		// Pieces missing for handicaps 0 to 6, taken from the 40 on the board at start.
		int[] lost = { 0, 1, 1, 1, 2, 4, 6 };
		for (int t = 0; t <= 6; t++) {
			b.BannSyoki(t);
			int n = 0;
			for (int k = 1; k <= 14; k++) n += b.komain[0].komanum[k] + b.komain[1].komanum[k];
			assertEquals(40 - lost[t], n);
		}
		// After the loop b holds handicap 6: square 81 is empty and square 71 holds a -4.
		assertEquals(0, b.bann[81]);
		assertEquals(-4, b.bann[71]);
		assertEquals(59, b.getkomap(0, 14, 0));
		assertEquals(51, b.getkomap(1, 14, 0));
		// Handicap 2 leaves square 22 empty.
		b.BannSyoki(2);
		assertEquals(0, b.bann[22]);
		assertEquals(-6, b.bann[82]);
		assertEquals(5, b.bann[88]);
	}

	@Test
	public void jyousekiRoundTripAndChecks()
	{
		BannData b = new BannData();
		b.BannSyoki(0);
		b.Susumeru(1, 77 * 128 + 76);
		b.Susumeru(-1, 33 * 128 + 34);
		b.Susumeru(1, 88 * 128 + 22 + 0x8000);
		// encode takes the board and both hands; decoding with 後手 to move must give back the same
		// board and hands.
		String s = Jyouseki.encode(b.bann, b.motidata[0], b.motidata[1]);
		BannData c = pos(s, -1);
		assertArrayEquals(b.bann, c.bann);
		assertTrue(Arrays.deepEquals(b.motidata, c.motidata));
		Jyouseki j = new Jyouseki();
		// DecodeCheck must refuse each of these malformed strings.
		for (String bad : new String[] { "55A55B", "51A", "00N", "00A00A00A00A00A00A00A00A00A00A00A00A00A00A00A00A00A00A00A" }) {
			byte[] l = j.decode(bad);
			assertFalse(bad, j.DecodeCheck(l, l.length, c, 1));
		}
		// A valid string is accepted, and its 00 entry puts one piece in 先手's hand at index 13.
		assertTrue(j.DecodeCheck(j.decode("51n53A00M"), 6, c, 1));
		assertEquals(1, c.motidata[0][13]);
	}

	@Test
	public void atariPoint()
	{
		// The capture score for each side: adding the 56 piece lowers 先手's score from 254 to 245
		// and gives 後手 9.
		EvalS e = new EvalS(pos("59N51n55F54a", 1));
		assertEquals(254, e.GetAtariPoint(1, e.exchange));
		e = new EvalS(pos("59N51n55F54a56M", 1));
		assertEquals(245, e.GetAtariPoint(1, e.exchange));
		assertEquals(9, e.GetAtariPoint(-1, e.exchange)); // 歩が只で取られる
	}
}
