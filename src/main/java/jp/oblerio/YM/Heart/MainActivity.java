/*
 * Main screen that lists the address book, lets the user pick entries, and sends them to one saved
 * target by SMS. onCreate restores the target from this activity's preferences and builds an
 * ItemAdapter over an AddressBook. It then either imports targets from a vCard or opens
 * TargetActivity when the database has no targets. Sending is a two-step round trip: send() checks
 * the selection and starts AuthActivity, and onActivityResult hands the returned number to
 * sendTransferData. The adapter holds the selection, the room left and the sent marks, and
 * showStatus rereads them after every change.
 */
package jp.oblerio.YM.Heart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * アドレス帳の一覧を表示し、送信先や選択を管理するメイン画面です。
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Request codes let onActivityResult tell a TargetActivity result (1) from an AuthActivity
	 * result (2).
	 */
	private static final int REQUEST_TARGET = 1;
	private static final int REQUEST_AUTH = 2;
	TNMisc.DBOpenHelper dbHelper;
	private SharedPreferences pref;
	private ItemAdapter adapter;
	/**
	 * Both stay null until TargetActivity returns a pick. They are kept under the preference keys
	 * "targetName" and "targetPhone", and send() refuses to run while targetPhone is null.
	 */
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
		// getPreferences names the file after this activity, so this is the same file the tests
		// open as "MainActivity".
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
		// The sent marks for the saved target must be loaded before showStatus, or the room count
		// shown would ignore earlier sends to that target.
		adapter.checkSended(pref, targetPhone);
		showStatus();

		// vCardファイルから開かれた場合は送信先に取り込む。送信先がなければ送信先の画面から始める
		Uri uri = getIntent().getData();
		// When the app is opened on a vCard, importTargets always ends on the target screen, so
		// the empty-database check applies only to a normal start.
		if (uri != null) {
			importTargets(uri);
		} else if (dbHelper.targetCountFromDB() == 0) {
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
		case R.id.menuSend:
			send();
			return true;
		case R.id.menuLog:
			// The send log is shown read-only inside a dialog that has only an OK button.
			ListView lv = new ListView(this);
			lv.setAdapter(new LogAdapter(this, dbHelper.logFromDB()));
			TNView.input(this, lv, null, "送信履歴", "OK", null);
			return true;
		case R.id.menuClearSended:
			// Only the marks kept for the current targetPhone are cleared; marks for other targets
			// stay in the preferences.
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
		// commit writes synchronously, so the next onCreate reads the new target even if the
		// process ends right away.
		if (requestCode == REQUEST_TARGET && resultCode == RESULT_OK) {
			targetName = data.getStringExtra("targetName");
			targetPhone = data.getStringExtra("targetPhone");
			pref.edit().putString("targetName", targetName).putString("targetPhone", targetPhone).commit();
			adapter.checkSended(pref, targetPhone);
			showStatus();
		}
		// A cancelled AuthActivity gives RESULT_CANCELED, so nothing is sent and nothing is
		// logged.
		if (requestCode == REQUEST_AUTH && resultCode == RESULT_OK) {
			sendTransferData(data.getStringExtra("authNumber"));
		}
	}

	/**
	 * 送信できるか確認して、認証番号の入力画面を開きます。
	 */
	private void send() {
		// The checks run in order and only the first failure is shown. For example, with room 2
		// and 3 rows selected the alert reads "あと2件". An unshowable name is caught only once the
		// count fits.
		String error = null;
		if (targetPhone == null) {
			error = getString(R.string.select_target);
		} else if (adapter.getSelectionCount() == 0) {
			error = "送信する項目を選択してください";
		} else if (adapter.getSelectionCount() > adapter.getRoomCount()) {
			error = "この送信先に送信できるのはあと" + adapter.getRoomCount() + "件です";
		} else if (!adapter.checkUnacceptableName()) {
			error = "Heartが表示できない文字が含まれています";
		}
		if (error != null) {
			TNView.alert(this, error, "送信");
			return;
		}
		Intent intent = new Intent(this, AuthActivity.class);
		intent.putExtra("message", "送信先のHeartに表示されている4桁の認証番号を入力してください");
		startActivityForResult(intent, REQUEST_AUTH);
	}

	/**
	 * 選択した項目を暗号化して送信先にSMSで送信し、送信済みにして履歴に残します。
	 * @param authNumber 認証番号（暗号化キー）
	 */
	private void sendTransferData(String authNumber) {
		// makeTransferData fills adapter.sendBuffer and returns the number of duplicates it left
		// out. In each entry, entry[0] is the number that gets marked sent and logged, and
		// entry[1] is the SMS body.
		int dups = adapter.makeTransferData(authNumber);
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
		int sent = 0;
		for (String[] entry : adapter.sendBuffer) {
			boolean success = false;
			// A throwing send is only printed. That entry is not counted and not marked sent, and
			// the loop goes on with the next entry.
			try {
				SmsManager.getDefault().sendTextMessage(targetPhone, null, entry[1], null, null);
				success = true;
				sent++;
				adapter.addSended(pref, targetPhone, entry[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every entry is logged, failed ones included, with RESULT_OK (-1) on success and
			// RESULT_CANCELED (0) on failure.
			dbHelper.addLogToDB(format.format(new Date()), targetPhone, entry[0], success, success ? RESULT_OK : RESULT_CANCELED);
		}
		// The selection is cleared even if some sends failed, so a retry has to select those rows
		// again.
		adapter.clearSelection();
		showStatus();
		TNView.alert(this, sent + "件送信しました（重複 " + dups + "件）", "送信");
	}

	/**
	 * vCardファイルの送信先のうち未登録のものを取り込み、送信先の画面を開きます。
	 * @param uri vCardファイル
	 */
	private void importTargets(Uri uri) {
		final List<String[]> rows = new ArrayList<String[]>();
		// The database lookup runs on the UI thread, and only name/phone pairs not already stored
		// are handed to the background insert.
		for (String[] row : TNMisc.readDestinationFromVCard(uri)) {
			if (!dbHelper.targetExistsInDB(row[0], row[1])) {
				rows.add(row);
			}
		}
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle("送信先の取り込み");
		pd.show();
		// This Handler is created on the main thread, so the posted Runnable dismisses the dialog
		// and opens TargetActivity there once addTargetListToDB returns.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				dbHelper.addTargetListToDB(rows, handler, pd);
				handler.post(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						openTargets();
					}
				});
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.toggleSelection(position);
		showStatus();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final AddressBook.Item item = adapter.getItem(position);
		// A row whose phoneNumber is still null gets no alias dialog, and returning false leaves
		// the long press unconsumed.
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
				// OK with text sets the alias. OK with empty text, or the neutral button, removes
				// it. Negative changes nothing, though the list is still redrawn.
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
