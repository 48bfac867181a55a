/*
 * Lists the saved game records from KIFFileIO in a single-column ListView under a one-line prompt,
 * with the views built in code. onCreate reads the mode once, builds the views and calls
 * refreshList, which reloads the adapter and picks the prompt text. In load mode a tap returns the
 * chosen name to the caller as extra FILE with RESULT_OK and finishes. In delete-only mode a tap
 * asks for confirmation, deletes through KIFFileIO, shows a toast for success or failure and
 * reloads the list.
 */
package jp.cytatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

//--------------------------------------------------
//	保存した棋譜の一覧
//	extra "KEY" が DELETEONLY のときは削除専用、
//	それ以外はタップしたファイル名を extra "FILE" で返す(RESULT_OK)
//--------------------------------------------------
public class KihuLoadActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final int DELETEONLY = 1;

	private boolean deleteOnly = false;
	private KIFFileIO kfio = null;
	private TextView message = null;
	private ArrayAdapter<String> adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any KEY value other than DELETEONLY opens the list for loading, and so does a missing
		// extra, which reads as 0.
		deleteOnly = (getIntent().getIntExtra("KEY", 0) == DELETEONLY);
		kfio = new KIFFileIO(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(this);
		message.setPadding(20, 20, 20, 20);
		layout.addView(message);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		refreshList();
	}

	private void refreshList() {
		adapter.clear();
		// The adapter is cleared first so that a reload after a delete never shows duplicates. The
		// empty case is checked before the mode, so an empty list shows the same text in both
		// modes.
		adapter.addAll(kfio.getFileList());
		if (adapter.getCount() == 0) {
			message.setText("保存された棋譜はありません");
		} else if (deleteOnly) {
			message.setText("削除する棋譜を選択してください");
		} else {
			message.setText("開く棋譜を選択してください");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// name is final so that the dialog's click handler can still use it after this method has
		// returned.
		final String name = adapter.getItem(position);
		if (!deleteOnly) {
			Intent data = new Intent();
			data.putExtra("FILE", name);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("削除確認");
		builder.setMessage(name + " を削除しますか？");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (kfio.deleteFile(name)) {
					Toast.makeText(KihuLoadActivity.this, "削除しました", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(KihuLoadActivity.this, "削除できませんでした", Toast.LENGTH_SHORT).show();
				}
				// The list is reloaded whether or not the delete worked, so it shows what
				// getFileList returns now.
				refreshList();
			}
		});
		builder.setNegativeButton("いいえ", null);
		builder.show();
	}
}
