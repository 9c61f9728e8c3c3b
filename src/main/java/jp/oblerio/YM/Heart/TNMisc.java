/*
 * Gathers static helpers for kana conversion, UTF-8 byte-limited truncation, duration text,
 * version-dependent background setting, screening characters against an allowed code-point set,
 * reading asset text and turning vCard files into name/phone pairs. The nested SQLiteOpenHelper
 * owns the aliases, targets and log tables, and each of its methods opens the database, does its
 * work and closes it again. loadUnicodeSet must run before extractUnacceptable, because the latter
 * reads the static set the former builds. readDestinationFromVCard yields String[]{name, phone}
 * pairs in the shape addTargetListToDB inserts.
 */
package jp.oblerio.YM.Heart;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TNMisc {

	
	/**
	 * Parallel with katakana: the character at index i here is replaced by the one at the same
	 * index there, so both strings must keep equal length and order.
	 */
	static final String hiragana =	"あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをんぁぃぅぇぉっゃゅょがぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽ";
	static final String katakana = 	"アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワヲンァィゥェォッャュョガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポ";
	
	/**
	 * Maps hiragana to katakana, then NFKC folds half-width katakana to full-width, and the filter
	 * drops everything outside the katakana block; e.g. "あア1漢" becomes "アア".
	 */
	public static String toKatakana(String ins) {
		String s = ins;
		int i;
		for ( i = 0; i < hiragana.length() ; i ++) {
			s = s.replace(hiragana.charAt(i), katakana.charAt(i));
		}
		s  = Normalizer.normalize(s, Normalizer.Form.NFKC);
		String res = "";
		for (i = 0; i < s.length(); i ++) {
			char c = s.charAt(i);
			// The range 'ァ' to 'ヿ' also covers the long vowel mark 'ー', so it survives the filter.
			if (c < 'ァ' || c > 'ヿ')
				continue;
			res += c;
		}
		return res;
	}
	/**
	 * Takes whole chars while the running UTF-8 byte total stays within len and stops at the first
	 * one that would exceed it; e.g. "aあb" with len 4 gives "aあ" (1 + 3 bytes), with len 5 gives
	 * all of it.
	 */
	public static String subStringUTF8(String str, int len) {
		String res = "";
		int total = 0;
		for (int i = 0; i < str.length(); i ++) {
			try {
				String t = String.valueOf(str.charAt(i));
				byte[] d = t.getBytes("UTF-8");
				if (d.length + total > len)
					return res;
				
				res += t;
				total += d.length;
			}catch(UnsupportedEncodingException e) {
				
			}
		}
		return res;
	}
	
	/**
	 * Builds Japanese minutes/seconds text, omitting zero parts: 125 gives "2分5秒", 120 gives "2分",
	 * and 0 gives an empty string.
	 */
	public static String makeTimeText(int sec) {
		String res = "";
		int min = sec / 60;
		sec = sec % 60;
		if (min > 0)
			res += String.valueOf(min) + "分";
		if (sec > 0)
			res += String.valueOf(sec) + "秒";
		return res;
				
	}

	
	@SuppressLint("NewApi")
	public static void setDrawable(ImageView v, Drawable d) {
		// setBackground exists only from API 16, so older devices fall back to
		// setBackgroundDrawable; the SuppressLint annotation silences the lint warning about the
		// newer call.
		if (Build.VERSION.SDK_INT < 16) {
			v.setBackgroundDrawable(d);
		}else{
			v.setBackground(d);
		}
	}

	/**
	 * Stays null until loadUnicodeSet runs; extractUnacceptable dereferences it directly.
	 */
	public static HashSet<Integer> acceptableUnicodeSet;
	

	/**
	 * Returns the char indices, not code points, of UTF-16 units absent from the set, so each half
	 * of a surrogate pair is tested on its own; an empty string gives an empty list.
	 */
	public static final List<Integer> extractUnacceptable(String str) {
		List<Integer> res = new ArrayList<Integer>();
		int i;
		for (i = 0; i < str.length(); i ++) {
			int c = (int)str.charAt(i);
			if (acceptableUnicodeSet.contains(c) == false)
				res.add(i);
		}
		return res;
		
	}
	/**
	 * Each line read gets "\n" appended, so the result always ends with a newline when the file
	 * has content; on any exception the text read so far is returned, or "" if the asset cannot be
	 * opened.
	 */
	public final static String loadText(final Context context, String filename) {
		
		String res = "";
		AssetManager assetMgr =  context.getAssets();
		InputStream is = null;
		BufferedReader br = null;
		try 
		{
			is = assetMgr.open(filename);
			br = new BufferedReader(new InputStreamReader(is));
			while (true) {
				String s = br.readLine();
				if (s == null)
					break;
				
				res += s + "\n";
			}
			
		}catch(Exception ex) {
		
		} finally {
			try {
				if (is != null)
					is.close();
				if (br != null)
					br.close();
			}catch(Exception e2) {
				
			}
		}
		return res;
	}
	public final static boolean loadUnicodeSet(final Context context, String filename) {
		
		AssetManager assetMgr =  context.getAssets();
		InputStream is = null;
		BufferedReader br = null;
		// The set is replaced before reading, so a failure part way leaves a partial set behind
		// while the method returns false.
		acceptableUnicodeSet = new HashSet<Integer>();
		try {
			is = assetMgr.open(filename);
			br = new BufferedReader(new InputStreamReader(is));
			while (true) {
				String s = br.readLine();
				if (s == null)
					break;
				
				// lines of the form "U+XXXX"
				if (s.length() == 6 && s.startsWith("U+")) {
					Integer v = Integer.parseInt(s.substring(2), 16);
					acceptableUnicodeSet.add(v);
				}
			}
		}catch(Exception ex) {
			// A non-hex line such as "U+ZZZZ" throws NumberFormatException, which lands here.
			return false;
		} finally {
			try {
				if (is != null)
					is.close();
				if (br != null)
					br.close();
			}catch(Exception e2) {
				
			}
		}
		
		
		return true;
		
		
	}
	
	public static List<String[]> readDestinationFromVCard(Uri uri) {
		List<String[]> res = new ArrayList<String[]>();
		BufferedReader br = null;
		try {
			// The Uri must use the file scheme; other forms make URI.create or the File
			// constructor throw IllegalArgumentException, which the IOException handler does not
			// catch.
			File file = new File(URI.create(uri.toString()));
			String line;
			br = new BufferedReader(new FileReader(file));
			String name = "";
			List<String> phones = new ArrayList<String>();
			while((line = br.readLine())!= null) {
				// The limit -1 keeps empty trailing fields; the property name is lowercased and
				// its parameters after ';' dropped, so "TEL;TYPE=CELL:090-1234-5678" yields "tel"
				// and the phone "09012345678".
				String pair[] = line.split(":", -1);
				String idents[] = pair[0].toLowerCase(Locale.JAPAN).split(";");
				if (idents.length > 0) {
					if (idents[0].equals("n")) {
						// The raw N field is kept whole, e.g. "Doe;John;;;" trimmed to 6 chars
						// gives "Doe;Jo".
						name = pair[1];
						if (name.length() > 6)
							name = name.substring(0, 6);
						
					}else if (idents[0].equals("tel")) {
						String phone = convertPhoneNumberOfVCard(pair[1]);
						phones.add(phone);
					}else if (idents[0].equals("end")) {
						
						// On END each collected phone becomes its own pair sharing the card's
						// name; a card without TEL lines adds nothing, and lines after the last
						// END are dropped.
						for (int i = 0; i < phones.size(); i++) {
							res.add(new String[]{name, phones.get(i)});
						}
						name = "";
						phones.clear();
					}
				}
				
			}
		}catch(IOException e) {
			
		} finally {
			try {
				if (br != null)
					br.close();
			}catch(Exception e2) {
				
			}
		}
		return res;
	}
	private static String convertPhoneNumberOfVCard(String ins) {
		// Keeps only digits and '+', then caps at 32 chars; e.g. "+81 (90) 1234-5678" becomes
		// "+819012345678".
		String r = ins.replaceAll("[^0-9+]", "");
		if (r.length() > 32)
			r = r.substring(0, 32);
		return r;
	}

	public static class DBOpenHelper extends SQLiteOpenHelper {
		public static final int DB_VERSION = 1;
		public static final String DB_NAME = "YMHeart";
		public static final String TABLE_ALIASES = "aliases";
		public static final String TABLE_TARGETS = "targets";
		public static final String TABLE_LOG = "log";
		/**
		 * Upper bound on log rows that addLogToDB trims down to.
		 */
		public static final int LOG_MAX = 9999;
		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// None of these tables has a unique constraint on name/phone, so duplicate targets are
			// possible unless callers check with targetExistsInDB first.
			String createAliasTable = "create table " + TABLE_ALIASES + " ("
					+ "name text not null, alias text not null );";
			
			String createTargetTable = "create table " + TABLE_TARGETS + " ("
					+ "name text not null, phone text not null );";
			String createLogTable = "create table " + TABLE_LOG + " ("
					+ "id integer primary key autoincrement, at text not null, target text not null, number text not null, success integer not null, result integer not null);";
			db.execSQL(createAliasTable);// alias table
			db.execSQL(createTargetTable);// target table
			db.execSQL(createLogTable);// log table
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		/**
		 * Rows are read in name order; if two rows shared a name, the later one would overwrite
		 * the earlier in the map.
		 */
		public Map<String, String> aliasesFromDB() {
			
			Map<String, String> res = new HashMap<String, String>();
			
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_ALIASES, new String[]{"name", "alias"}, null, null, null, null, "name ASC");
			if(cursor.moveToFirst()) {
				do {
					String name = cursor.getString(0);
					String alias = cursor.getString(1);
					res.put(name, alias);
					
				} while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return res;
		}
		public void setAliasesToDB(Map<String, String> aliases) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Replaces the whole table with the map's entries, so an empty map clears all aliases.
			db.delete(TABLE_ALIASES, null, null); // remove existing aliases
			for (Map.Entry<String, String> entry : aliases.entrySet()) {
				ContentValues cv = new ContentValues();
				cv.put("name", entry.getKey());
				cv.put("alias",entry.getValue());
				db.insert(TABLE_ALIASES, "", cv);
			 } 
			db.close();
		}
		
		public int targetCountFromDB() {
			SQLiteDatabase db = this.getReadableDatabase();
			// Count comes from the cursor's row count over the full table.
			Cursor cursor = db.query(TABLE_TARGETS, new String[]{"name", "phone"}, null, null, null, null, "name ASC");
			int res = cursor.getCount();
			cursor.close();
			db.close();
			return res;
		}
		
		public boolean targetExistsInDB(String name, String phoneNumber) {
			boolean res = false;
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TARGETS, new String[]{"name", "phone"},
					"name = ? and phone = ?", new String[]{name, phoneNumber}, null, null, null);
			// True when at least one row matches both name and phone exactly.
			if (cursor.moveToFirst()) {
				res = true;
			}
			cursor.close();
			db.close();
			return res;
			
		}
		
		public List<TargetAdapter.Info> targetsFromDB() {
			List<TargetAdapter.Info> res = new ArrayList<TargetAdapter.Info>();
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_TARGETS, new String[]{"name", "phone"}
					, null, null, null, null, "name ASC");
			if(cursor.moveToFirst()) {
				do {
					String name = cursor.getString(0);
					String phone = cursor.getString(1);
					res.add(new TargetAdapter.Info(name, phone));
					
				} while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return res;
		}
		public void addTargetToDB(String name, String phone)  {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("phone", phone);
			db.insert(TABLE_TARGETS, "", cv);
			db.close();
			
		}
	
		public void addTargetListToDB(List<String[]> l, Handler handler, final ProgressDialog pd) {
			SQLiteDatabase db = this.getWritableDatabase();
			int i;
			for (i = 0; i < l.size(); i++) {
				ContentValues cv = new ContentValues();
				String[] pair = l.get(i);
				cv.put("name", pair[0]);
				cv.put("phone", pair[1]);
				db.insert(TABLE_TARGETS, "", cv);
				
				// progress
				if (i % 10 == 0 && handler != null && pd != null) {
					
					final String msg = String.valueOf(i + 1) + "/" +String.valueOf(l.size());
					// The dialog is updated by posting to the handler's thread rather than touched
					// from the loop's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							pd.setMessage(msg);
						}
					});
				}
			}
			db.close();
			
		}
		
		public void deleteTargetFromDB(String name, String phone) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Removes every row matching both values, so duplicates go together.
			db.delete(TABLE_TARGETS, "name = ? and phone = ?",
					new String[]{name, phone});
			db.close();
		}
		public void deleteTargetAllFromDB() {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_TARGETS, null, null);
			db.close();
		}
		
		public int logCountFromDB() {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_LOG, new String[]{"id"},
					 null, null, null, null,  "id ASC");
			int res = cursor.getCount();
			cursor.close();
			db.close();
			return res;
		}
		
		/**
		 * Entries come oldest first by id, with the stored 0/1 success turned back into a boolean.
		 */
		public List<LogAdapter.Info> logFromDB() {
			List<LogAdapter.Info> res = new ArrayList<LogAdapter.Info>();
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_LOG, new String[]{"at", "target", "number", "success", "result"},
					 null, null, null, null,  "id ASC");
			if(cursor.moveToFirst()) {
				do {
					String at = cursor.getString(0);
					String target = cursor.getString(1);
					String number = cursor.getString(2);
					int success = cursor.getInt(3);
					int result = cursor.getInt(4);
					res.add(new LogAdapter.Info(success != 0, result, at, target, number));
					
				} while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return res;
			
		}
		public void addLogToDB(String at, String target, String number, boolean success, int result) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("at", at);
			cv.put("target", target);
			cv.put("number", number);
			cv.put("success", success ? 1 : 0);
			cv.put("result", result);
			db.insert(TABLE_LOG, "", cv);
			int i;
			List<Integer> l = new ArrayList<Integer>();
			Cursor cursor = db.query(TABLE_LOG, new String[]{"id"},
					 null, null, null, null,  "id ASC");
			int total= cursor.getCount();
			// When rows exceed LOG_MAX, the smallest ids are collected; e.g. 10001 rows give count
			// 2, so the two oldest rows are deleted, leaving 9999.
			if (total > LOG_MAX) { // remove redundant logs
				int count = total - LOG_MAX;
				if(cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						l.add(id);
						
					} while(cursor.moveToNext() && l.size() < count);
				}
			}
			// The cursor is closed before the deletes run against the same database.
			cursor.close();

			for (i = 0; i < l.size(); i ++) {
				db.delete(TABLE_LOG, "id = ?",
						new String[]{String.valueOf(l.get(i))});
				
			}
			db.close();
			
		}
		/**
		 * Unlike addLogToDB this inserts without trimming, so the table can exceed LOG_MAX until
		 * the next addLogToDB call; targetNumber maps to the target column and phoneNumber to
		 * number.
		 */
		public void addLogListToDB(List<LogAdapter.Info> l, Handler handler, final ProgressDialog pd) {
			SQLiteDatabase db = this.getWritableDatabase();
			int i;
			for (i = 0; i < l.size(); i ++) {
				LogAdapter.Info info = l.get(i);
				ContentValues cv = new ContentValues();
				cv.put("at", info.dateTime);
				cv.put("target", info.targetNumber);
				cv.put("number", info.phoneNumber);
				cv.put("success", info.success ? 1 : 0);
				cv.put("result", info.resultCode);
				db.insert(TABLE_LOG, "", cv);
				if (i % 10 == 0 && handler != null && pd != null) {
					
					final String msg = String.valueOf(i + 1) + "/" +String.valueOf(l.size());
					handler.post(new Runnable() {
						@Override
						public void run() {
							pd.setMessage(msg);
						}
					});
				}
			}
			db.close();
			
		}

	}

}
