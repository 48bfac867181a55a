/*
 * Holds an interrupted game as plain public fields, read and written as JSON, with no logic of its
 * own.
 */
package jp.cytatia;

//--------------------------------------------------
//	中断局データ(resume.bin に JSON で保存、CytaTia が読み書き)
//--------------------------------------------------
public class ResumeJSON {
	public int		version;
	public int[]	kihu;
	public int		nowtesuu;
	public int[]	player;
	public int		init_teban;
	public int		isrev;
	public int		teai;
}
