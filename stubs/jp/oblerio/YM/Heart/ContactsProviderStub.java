/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), a part of the
 * device that Robolectric does not have. It keeps the rows AddressBook reads in one SQLite table
 * and answers ContactsContract.Data.CONTENT_URI and Phone.CONTENT_URI (phone rows only).
 * Tests and the start register it with Robolectric.setupContentProvider under
 * ContactsContract.AUTHORITY and seed it with insert.
 */
package jp.oblerio.YM.Heart;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Keeps all rows in one in-memory table, unlike the real provider's separate contact and data
 * tables.
 */
public class ContactsProviderStub extends ContentProvider {
	private SQLiteDatabase db;

	/**
	 * Adds one contact with one phone number.
	 */
	public static void insert(ContentResolver cr, String name, String reading, String number) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.Data.DISPLAY_NAME, name);
		cv.put(ContactsContract.Data.PHONETIC_NAME, reading);
		cv.put(Phone.NUMBER, number);
		cr.insert(ContactsContract.Data.CONTENT_URI, cv);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table data (_id integer primary key autoincrement, mimetype text, "
				+ "display_name text, phonetic_name text, data1 text)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (Phone.CONTENT_URI.equals(uri)) {
			selection = "mimetype = ?" + (selection == null ? "" : " and (" + selection + ")");
			String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = Phone.CONTENT_ITEM_TYPE;
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			selectionArgs = args;
		}
		return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("data", null, values));
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI; the real provider returns a MIME type.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Removes nothing; the real provider deletes matching rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing, unlike the real provider.
		return 0;
	}
}
