/*
 * The start, run under Robolectric (see README): it does the phone's part and no more. It seeds
 * the contacts stand-in from stubs/contacts.csv, or the file named by -Dcontacts=PATH (one
 * "name,reading,number" per line), starts MainActivity as Android would, lets the list read its
 * rows, and prints the status line and every row as shown.
 */
package jp.oblerio.YM.Heart;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		String path = System.getProperty("contacts", "stubs/contacts.csv");
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			String[] fields = line.split(",", 3);
			if (fields.length == 3) {
				ContactsProviderStub.insert(cr, fields[0], fields[1], fields[2]);
			}
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = activity.findViewById(R.id.itemListView);
		readRows(lv);

		System.out.println(((TextView)activity.findViewById(R.id.statusTextView)).getText());
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			System.out.println(((TextView)row.findViewById(R.id.personalName)).getText() + "  "
					+ ((TextView)row.findViewById(R.id.phoneNumber)).getText()
					+ mark(row, R.id.checked, "  [選択]") + mark(row, R.id.sended, "  [送信済み]")
					+ mark(row, R.id.warning, "  [警告]"));
		}
	}

	private static String mark(View row, int id, String text) {
		return row.findViewById(id).getVisibility() == View.VISIBLE ? text : "";
	}

	/**
	 * Lets the list's background thread read every row, as scrolling through it would.
	 */
	static void readRows(ListView lv) throws InterruptedException {
		Adapter adapter = lv.getAdapter();
		for (int tries = 0; tries < 1000; tries++) {
			boolean done = true;
			for (int i = 0; i < adapter.getCount(); i++) {
				if (((AddressBook.Item)adapter.getItem(i)).phoneNumber == null) {
					adapter.getView(i, null, lv);
					done = false;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (done) {
				return;
			}
			Thread.sleep(10);
		}
	}
}
