package jp.cytatia;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

//--------------------------------------------------
//	棋譜ファイル(KIF形式、Shift_JIS)の読み書き
//	保存先はアプリ専用の外部ストレージ getExternalFilesDir(null)
//--------------------------------------------------
public class KIFFileIO {
	public static final int		MAX_FILE_NUM = 100;		// 保存できるファイル数の上限
	public static final String	EXT = ".kif";
	private static final String	ENCODING = "Shift_JIS";

	private Context context;

	public KIFFileIO(Context context) {
		this.context = context;
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private File getDir() {
		return context.getExternalFilesDir(null);
	}

	// 保存されている棋譜ファイル名(拡張子付き、名前順)
	public String[] getFileList() {
		File dir = getDir();
		String[] names = (dir == null) ? null : dir.list(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.endsWith(EXT);
			}
		});
		if (names == null) return new String[0];
		Arrays.sort(names);
		return names;
	}

	public boolean isFileNumOverLimit() {
		return getFileList().length >= MAX_FILE_NUM;
	}

	// 既定のファイル名(拡張子なし)
	public String getOutputKIFName() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN).format(new Date());
	}

	// name は拡張子付き
	public boolean isExistsFile(String name) {
		return new File(getDir(), name).exists();
	}

	// name(拡張子なし) + ".kif" に書き込む
	public boolean makeFile(String name, String kif) {
		try (FileOutputStream out = new FileOutputStream(new File(getDir(), name + EXT))) {
			out.write(kif.getBytes(ENCODING));
			return true;
		} catch (Exception e) {
			Log.e("KIFFileIO", e.toString());
			return false;
		}
	}

	// name は拡張子付き(読めなければnull)
	public String readFile(String name) {
		try (FileInputStream in = new FileInputStream(new File(getDir(), name))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toString(ENCODING);
		} catch (Exception e) {
			Log.e("KIFFileIO", e.toString());
			return null;
		}
	}

	public boolean deleteFile(String name) {
		return new File(getDir(), name).delete();
	}
}
