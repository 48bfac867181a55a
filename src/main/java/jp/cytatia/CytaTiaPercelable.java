/*
 * Carries a snapshot of the game state through a Parcel so it survives recreation. Parcel stores
 * no field names, so writeToParcel and the private Parcel constructor must handle the same fields
 * in the same order with the same types. Booleans travel as ints, 1 for true and 0 for false.
 * Android rebuilds instances through CREATOR.
 */
package jp.cytatia;

import android.os.Parcel;
import android.os.Parcelable;

//--------------------------------------------------
//	画面回転などでの状態保存(onSaveInstanceState)
//--------------------------------------------------
public class CytaTiaPercelable implements Parcelable {
	public int		gameStatus;
	public String	dlgString;
	public int[]	kihu;
	public int[]	player;
	public int		nowtesuu;
	public int		maxtesuu;
	public int		init_teban;
	public int		isrev;
	public int		teai;
	public boolean	tumeflag;
	public boolean	katikireflag;
	public boolean	taisenflag;
	public boolean	isresume;
	public String	qname;
	public int[]	init_bann;
	public int[]	init_motidata0;
	public int[]	init_motidata1;

	public CytaTiaPercelable() {
	}

	private CytaTiaPercelable(Parcel in) {
		// The order mirrors writeToParcel exactly. A new field must be added at the same position
		// in both methods, or every later field reads shifted data.
		gameStatus = in.readInt();
		dlgString = in.readString();
		// A null array written by writeIntArray comes back as null here.
		kihu = in.createIntArray();
		player = in.createIntArray();
		nowtesuu = in.readInt();
		maxtesuu = in.readInt();
		init_teban = in.readInt();
		isrev = in.readInt();
		teai = in.readInt();
		// Any non-zero int reads as true.
		tumeflag = in.readInt() != 0;
		katikireflag = in.readInt() != 0;
		taisenflag = in.readInt() != 0;
		isresume = in.readInt() != 0;
		qname = in.readString();
		init_bann = in.createIntArray();
		init_motidata0 = in.createIntArray();
		init_motidata1 = in.createIntArray();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(gameStatus);
		out.writeString(dlgString);
		out.writeIntArray(kihu);
		out.writeIntArray(player);
		out.writeInt(nowtesuu);
		out.writeInt(maxtesuu);
		out.writeInt(init_teban);
		out.writeInt(isrev);
		out.writeInt(teai);
		out.writeInt(tumeflag ? 1 : 0);
		out.writeInt(katikireflag ? 1 : 0);
		out.writeInt(taisenflag ? 1 : 0);
		out.writeInt(isresume ? 1 : 0);
		out.writeString(qname);
		out.writeIntArray(init_bann);
		out.writeIntArray(init_motidata0);
		out.writeIntArray(init_motidata1);
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	public static final Parcelable.Creator<CytaTiaPercelable> CREATOR = new Parcelable.Creator<CytaTiaPercelable>() {
		public CytaTiaPercelable createFromParcel(Parcel in) {
			return new CytaTiaPercelable(in);
		}
		public CytaTiaPercelable[] newArray(int size) {
			return new CytaTiaPercelable[size];
		}
	};
}
