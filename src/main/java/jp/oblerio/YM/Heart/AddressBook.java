/*
 * Reads the device contacts' phone rows in display-name order, one row per phone number rather
 * than per contact, and turns each row into a name, a kana and a normalized number. initItems
 * sizes the shared items list with empty placeholders from the row count. readItemOfIndex later
 * fills one placeholder by fetching the row at that offset. Both queries use the same filter and
 * sort, so a list position maps to the same row as long as the contacts do not change between
 * calls.
 */
package jp.oblerio.YM.Heart;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * アドレス帳
 */
public class AddressBook {

  /** アドレス帳表示項目 */
  public static class Item {
    public String personalName = null;  // フルネーム
    public String personalKana = null;  // フルカナ
    /**
     * Stays null until readItemOfIndex finds a number, and ItemAdapter treats null as not loaded
     * yet.
     */
    public String phoneNumber = null;   // 変換済み電話番号
  }

  /**
   * Limit passed to TNMisc.subStringUTF8 for both the name and the kana.
   */
  public static final int nameMaxLength = 36;

  /**
   * Shared by reference with ItemAdapter, which uses this list as its backing data.
   */
  public List<Item> items = new ArrayList<Item>();
  
  private Context context;
  
  
  public AddressBook(Context context) {
    this.context = context;
  }
  
  
  /**
   * アドレス帳項目数分の空アイテムを用意（内容はあとで個別に読み込む）
   */
  public void initItems() {
    // Clearing first keeps the size equal to the current row count instead of appending to an
    // older list.
    items.clear();
    int count = getAddressCount();
    for(int i = 0; i < count; i++) {
      items.add(new Item());
    }
  }
  

  /**
   * アドレス帳項目数の取得
   * @return 項目数
   */
  public int getAddressCount() {
    int res = 0;
    
    // アドレス帳のDBから読み出し
    ContentResolver cr = context.getContentResolver();

    Cursor cursor = cr.query(
        ContactsContract.Data.CONTENT_URI, 
        null, 
        "mimetype = ?", 
        new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, 
        "display_name ASC"
    );

    // Counts phone rows, so a contact with two numbers adds two; an empty result leaves 0.
    if(cursor.moveToFirst()) {
      res = cursor.getCount();
    }
    cursor.close();
    
    return res;
  }
  
  /**
   * アドレス帳から指定indexの項目読み込み
   * @param index アドレス帳インデックス
   * @param item 指定されたインデックスの情報取得
   */
  public void readItemOfIndex(int index, Item item) {
    String recId = null;
    String name = null;
    String kana = null;
    String[] phoneNumbers = null;
    
    // アドレス帳のDBから読み出し
    ContentResolver cr = context.getContentResolver();

    // The sort string carries a limit and an offset. For example, index 3 gives "display_name ASC
    // limit 1 offset 3", the fourth row in the same order getAddressCount counted.
    Cursor cursor = cr.query(
        ContactsContract.Data.CONTENT_URI, 
        null, 
        "mimetype = ?", 
        new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, 
        "display_name ASC" + " limit 1 offset " + String.valueOf(index)
    );

    if(cursor.moveToFirst()) {
      recId = cursor.getString(cursor.getColumnIndex("_id"));
      name = cursor.getString(cursor.getColumnIndex("display_name"));
      if(name != null) {
        name = TNMisc.subStringUTF8(name, nameMaxLength);
      }
      kana = cursor.getString(cursor.getColumnIndex("phonetic_name"));
      if(kana != null) {
        kana = TNMisc.toKatakana(kana);       // 万が一ひらがなだったらカタカナに
        kana = TNMisc.subStringUTF8(kana, nameMaxLength);
      }
      // Empty strings replace null so that later string building never inserts the word null.
      if(name == null) {
        name = "";
      }
      item.personalName = name;
      if(kana == null) {
        kana = "";
      }
      item.personalKana = kana;

      // The row's own _id is used as the phone id, so the lookup returns that row's number; if
      // none is found, phoneNumber is left untouched.
      phoneNumbers = readPhoneNumbers(cr, recId);
      if(phoneNumbers != null) {
        // 先頭の電話番号を変換して使う
        item.phoneNumber = convertPhoneNumber(phoneNumbers[0]);
      }
    }
    cursor.close();
  }
  
  
  /**
   * 電話番号一覧読み出し
   * @return 電話番号一覧（null...該当なし）
   */
  private String[] readPhoneNumbers(ContentResolver cr, String recId) {
    String[] res = null;

    // 指定したレコードの電話番号を取得
    Cursor cursor = cr.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
        null,
        ContactsContract.CommonDataKinds.Phone._ID + " = ?", 
        new String[] { recId },
        null
    );
    if(cursor.moveToFirst()) {
      // データが1行以上あれば個人情報が見つかった、いうこと
      String[] phoneNumbers = new String[cursor.getCount()];
      int count = 0;
      do {
        phoneNumbers[count] = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        count++;
      } while(cursor.moveToNext());
      if(count > 0) {
        res = phoneNumbers;
      }
    }
    cursor.close();
    
    return res;
  }


  /**
   * 電話番号変換
   * 数字と+*#以外の文字を除き、国際プレフィックスで始まる番号は先頭を010に置き換える。
   * 長さは最大32文字に切り詰める。
   */
  private String convertPhoneNumber(String phoneNumber) {
    String[] headers = {
      "+",
      "009130010",
      "001010",
      "005345",
      "0046010"
    };
    
    String num = phoneNumber;
    num = num.replaceAll("[^0-9+*#]", "");
    String s = num;

    // Every header is tested against the stripped input s, and a later match overwrites an earlier
    // one. For example, "+1 (555) 123" strips to "+1555123", matches "+" and becomes "0101555123".
    for(int h = 0; h < headers.length; h++) {
      String header = headers[h];
      if(s.startsWith(header) && s.length() >= header.length()) {
        num = "010" + s.substring(header.length());
      }
    }
    // Truncation runs after the prefix replacement, so the 32-character cap applies to the final
    // form.
    if(num.length() > 32) {
      num = num.substring(0, 32);
    }
    
    return num;
  }

}
