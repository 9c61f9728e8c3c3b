package jp.oblerio.YM.Heart;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * アドレス帳の一覧を表示し、送信先や選択を管理するメイン画面です。
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final int REQUEST_TARGET = 1;
	TNMisc.DBOpenHelper dbHelper;
	private SharedPreferences pref;
	private ItemAdapter adapter;
	private String targetName;
	private String targetPhone;

	@Override
	/**
	 * 画面構築時に呼び出されます。
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		TNView.initialize(this);

		dbHelper = new TNMisc.DBOpenHelper(this);
		pref = getPreferences(MODE_PRIVATE);
		targetName = pref.getString("targetName", null);
		targetPhone = pref.getString("targetPhone", null);

		// アドレス帳を読み込んでリストを構築する
		AddressBook addressBook = new AddressBook(this);
		addressBook.initItems();
		adapter = new ItemAdapter(this, addressBook, dbHelper);
		ListView lv = (ListView)findViewById(R.id.itemListView);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		lv.setAdapter(adapter);
		adapter.checkSended(pref, targetPhone);
		showStatus();

		// 送信先がなければ送信先の画面から始める
		if (dbHelper.targetCountFromDB() == 0) {
			openTargets();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuTarget:
			openTargets();
			return true;
		case R.id.menuSelectAll:
			adapter.selectAll();
			adapter.notifyDataSetChanged();
			showStatus();
			return true;
		case R.id.menuClearSelection:
			adapter.clearSelection();
			showStatus();
			return true;
		case R.id.menuClearSended:
			TNView.confirm(this, "送信済みの印を解除しますか?", "送信済み解除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						adapter.clearSended(pref, targetPhone);
						showStatus();
					}
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_TARGET && resultCode == RESULT_OK) {
			targetName = data.getStringExtra("targetName");
			targetPhone = data.getStringExtra("targetPhone");
			pref.edit().putString("targetName", targetName).putString("targetPhone", targetPhone).commit();
			adapter.checkSended(pref, targetPhone);
			showStatus();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.toggleSelection(position);
		showStatus();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final AddressBook.Item item = adapter.getItem(position);
		if (item.phoneNumber == null) {
			return false;
		}
		final EditText edit = new EditText(this);
		edit.setText(adapter.getDisplayName(item));
		TNView.input(this, edit, "別名を入力してください", "別名", "OK", "解除", "キャンセル",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String alias = edit.getText().toString();
				if (which == DialogInterface.BUTTON_POSITIVE && alias.length() > 0) {
					adapter.addAlias(item.personalName, alias, dbHelper);
				} else if (which != DialogInterface.BUTTON_NEGATIVE) {
					adapter.removeAlias(item.personalName, dbHelper);
				}
				adapter.notifyDataSetChanged();
			}
		});
		return true;
	}

	/**
	 * 送信先の画面を開きます。
	 */
	private void openTargets() {
		Intent intent = new Intent(this, TargetActivity.class);
		intent.putExtra("targetName", targetName);
		intent.putExtra("targetPhone", targetPhone);
		startActivityForResult(intent, REQUEST_TARGET);
	}

	/**
	 * 送信先、選択数、送信可能数を表示します。
	 */
	private void showStatus() {
		String target = (targetPhone == null) ? getString(R.string.select_target) : targetName + "　" + targetPhone;
		TextView tv = (TextView)findViewById(R.id.statusTextView);
		tv.setText(target + "\n選択 " + adapter.getSelectionCount() + "件　送信可能 " + adapter.getRoomCount() + "件");
	}
}
