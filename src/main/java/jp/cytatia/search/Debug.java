/*
 * Bundles a board position with its move record, both held by reference.
 */
package jp.cytatia.search;

/**
 * 探索に渡す局面と棋譜の組
 */
public class Debug
{
	public BannData bann;
	public KihuList kihu;

	public Debug(BannData bann, KihuList kihu)
	{
		this.bann = bann;
		this.kihu = kihu;
	}
}
