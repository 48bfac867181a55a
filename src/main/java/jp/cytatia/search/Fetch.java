package jp.cytatia.search;

/**
 * 画面の操作と対局の状態
 * status 0 タイトル 1 指し手待ち 2 駒選択中 3 成り確認 5 処理中 6 駒の移動アニメ 7 棋譜再生
 */
public class Fetch
{
	public int status, index, count, x, y, tox, toy, toz, koma, te, qid, qlevel = -1, mattaremaining;
	public double movex, movey;
	public String qname;
	public boolean tume_result, tumeflag, tumerateflag, katikireflag, taisenflag, analyzeflag, ansflag, instflag;
}
