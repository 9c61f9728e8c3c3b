/*
 * List adapter over the address book entries that loads each row lazily, tracks which phone
 * numbers are selected and already sent, and builds encrypted payloads for the selected ones. A
 * row shown before it is loaded puts its position on a background thread's queue; the thread reads
 * the entry from contacts and posts a refresh back through the handler. Selection and sent state
 * are both keyed by phone number, so entries sharing a number share state. Sent numbers persist in
 * SharedPreferences per target number and cap further selection at maxTransCount.
 */
package jp.oblerio.YM.Heart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.oblerio.YM.Heart.AddressBook.Item;

/**
 * アドレス帳アダプター
 * 
 * 注：選択状態、送信済み状態は電話番号で管理
 */
public class ItemAdapter extends ArrayAdapter<Item> implements View.OnClickListener {

  /**
   * Upper bound on sent plus selectable numbers; getRoomCount and selectAll subtract the sent
   * count from it.
   */
  public static final int maxTransCount = 100;

  /**
   * Prefix for the preference key; the target number is appended so each target keeps its own sent
   * set.
   */
  public static final String prefSendedPhones = "sended";
  
  private AddressBook addressBook;
  
  /**
   * Each entry is {phone number, Base64 ciphertext}, rebuilt on every makeTransferData call.
   */
  public List<String[]> sendBuffer = new ArrayList<String[]>();
  
  /**
   * Keys are contact full names; values are the names shown in their place.
   */
  private Map<String, String> aliasNames = new HashMap<String, String>();
  private Set<String> selectedIds = new HashSet<String>();
  private Set<String> sendedIds = new HashSet<String>();
  
  /**
   * Created on the thread that builds the adapter, so posted refreshes run on that thread.
   */
  private Handler handler = new Handler();
  
  private LayoutInflater layoutInflater;
  
  private ItemReadThread itemReadThread;
  
  public ItemAdapter(Context context, AddressBook addressBook, TNMisc.DBOpenHelper dbHelper) {
    // The adapter shares addressBook.items, so entries filled by readItemOfIndex appear here
    // without copying.
    super(context, 0, addressBook.items);
    
    this.addressBook = addressBook;
    
    // データベースから別名読みだし    
    aliasNames = dbHelper.aliasesFromDB();

    layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // アイテムのバックグランド読み出しをはじめる
    itemReadThread = new ItemReadThread();
    // Started at once and loops for the adapter's lifetime, sleeping while no index is queued.
    itemReadThread.start();
  }
    
  
  /**
   * アイテム表示用名前の取得（別名考慮）
   * @param item アドレス帳エントリ
   * @return 表示用の名前
   */
  public String getDisplayName(Item item) {
    return aliasNames.containsKey(item.personalName) ? aliasNames.get(item.personalName) : item.personalName;
  }
  
  
  /**
   * 別名追加
   */
  public void addAlias(String personalName, String aliasName, TNMisc.DBOpenHelper dbHelper) {
    // The whole map is written back after each change.
    aliasNames.put(personalName, aliasName);
    
    // DBに保存
    dbHelper.setAliasesToDB(aliasNames);
  }
  

  /**
   * 別名解除
   */
  public void removeAlias(String personalName, TNMisc.DBOpenHelper dbHelper) {
    aliasNames.remove(personalName);
    
    // DBに保存
    dbHelper.setAliasesToDB(aliasNames);
  }
  
  
  
  /**
   * 送信済みチェック
   */
  public boolean isSended(int position) {
    boolean res = false;
    
    Item item = getItem(position);
    if(item != null) {
      res = sendedIds.contains(item.phoneNumber);
    }
    
    return res;
  }

  
  /**
   * 送信済み数取得
   */
  public int getSendedCount() {
    return sendedIds.size();
  }
  

  /**
   * 送信済み状態クリア
   */
  public void clearSended(SharedPreferences pref, String targetNumber) {
    sendedIds.clear();
    notifyDataSetChanged();

    // アプリにも保存
    SharedPreferences.Editor edit = pref.edit();
    // Removes the stored set for this target only; other targets' sets stay.
    edit.remove(prefSendedPhones + targetNumber);
    edit.commit();
  }

  
  
  /**
   * 送信済み状態読み込み
   */
  public void checkSended(SharedPreferences pref, String targetNumber) {
    if(targetNumber != null) {
      String key = prefSendedPhones + targetNumber;
      // The stored set is copied so later additions change a private set, not the one returned by
      // preferences.
      sendedIds = new HashSet<String>(pref.getStringSet(key, new HashSet<String>()));
    }
    else {
      sendedIds = new HashSet<String>();
    }

    notifyDataSetChanged();
  }

  
  /**
   * 送信済み状態追加
   */
  public void addSended(SharedPreferences pref, String targetNumber, String phoneNumber) {
    // 送信済み
    sendedIds.add(phoneNumber);

    // アプリにも保存
    SharedPreferences.Editor edit = pref.edit();
    // Saves the full current set after each addition, replacing the stored one.
    edit.putStringSet(prefSendedPhones + targetNumber, sendedIds);
    edit.commit();
  }

  
  /**
   * 送信可能数取得
   */
  public int getRoomCount() {
    return maxTransCount - sendedIds.size();
  }
  
  
  
  /**
   * 選択状態チェック
   */
  public boolean isSelected(int position) {
    boolean res = false;
    
    Item item = getItem(position);
    if(item != null) {
      res = selectedIds.contains(item.phoneNumber);
    }
    
    return res;
  }

  
  /**
   * 選択数取得
   */
  public int getSelectionCount() {
    return selectedIds.size();
  }
  
  
  /**
   * 選択解除
   */
  public void clearSelection() {
    selectedIds.clear();
    notifyDataSetChanged();
  }
  
  
  /**
   * 送信可能数まで全選択（送信済みは除く）
   */
  public void selectAll() {
    // With 30 numbers sent, room is 70. Numbers already selected count toward it, so the loop
    // stops as soon as the selection holds 70.
    int room = maxTransCount - sendedIds.size();
    
    for(int i = 0; i < getCount(); i++) {
      Item item = getItem(i);
      if(item.phoneNumber == null) {
        // Entries the background thread has not loaded yet are read here, on the calling thread,
        // so their number is known.
        addressBook.readItemOfIndex(i, item);
      }
      
      if(!sendedIds.contains(item.phoneNumber)) {
        selectedIds.add(item.phoneNumber);
      }
      
      if(selectedIds.size() >= room) {
        break;
      }
    }
  }
  
  
  
  /**
   * 選択トグル
   * @param position
   */
  public void toggleSelection(int position) {
    Item item = getItem(position);

    // Toggling one row also toggles every other row with the same phone number.
    if(selectedIds.contains(item.phoneNumber)) {
      selectedIds.remove(item.phoneNumber);
    }
    else {
      selectedIds.add(item.phoneNumber);
    }
    notifyDataSetChanged();
  }
  
  
  
  /**
   * 伝送非対応文字チェック
   */
  public boolean checkUnacceptableName() {
    // Returns true when nothing is selected. Returns false as soon as one selected entry's display
    // name has characters that TNMisc.extractUnacceptable reports.
    boolean res = true;
    
    if(selectedIds.size() > 0) {
      for(int i = 0; i < getCount(); i++) {
        Item item = getItem(i);
        
        if(selectedIds.contains(item.phoneNumber)) {
          String name = getDisplayName(item);
          List<Integer> unacceptables = TNMisc.extractUnacceptable(name); 
          if(unacceptables.size() > 0) {
            res = false;
            break;
          }
        }
      }
    }
    
    return res;
  }
  
  
  /**
   * 伝送データ作成
   * @param encryptKey 暗号化キー
   * @return 重複の個数
   */
  @SuppressLint("TrulyRandom")
  public int makeTransferData(String encryptKey) {
    String payload;
    String encryptedPayload;
    
    // 伝送用バッファクリア
    sendBuffer.clear();
    
    int dups = 0;
    Set<String> dupCheck = new HashSet<String>();
    
    int size = selectedIds.size();
    if(size > 0) {
      try {
        Cipher cipher = Cipher.getInstance("RC4");
        // The key string is converted to ASCII bytes and used directly as the cipher key.
        SecretKeySpec secKey = new SecretKeySpec(encryptKey.getBytes("ASCII"), "RC4");
        cipher.init(Cipher.ENCRYPT_MODE, secKey);
        
        for(int i = 0; i < getCount(); i++) {
          Item item = getItem(i);
  
          // Rows are scanned in list order. When a number appears twice, the first entry's name
          // and kana are sent and each later entry counts as a duplicate.
          if(selectedIds.contains(item.phoneNumber)) {
            // 重複チェック
            if(dupCheck.contains(item.phoneNumber)) {
              // 重複しているのでカウントアップ
              dups++;
            }
            else {
              // アドレス帳の暗号化用ペイロード作成
              payload = 
                  "PB" + "\n" + getDisplayName(item) + "\n" + item.personalKana + "\n" + item.phoneNumber + "\n" +
                  "00" + "\n";
              byte[] payloadBytes = payload.getBytes("UTF-8");
  
              // 暗号化
              encryptedPayload = Base64.encodeToString(cipher.doFinal(payloadBytes), Base64.NO_WRAP);
              
              if(encryptedPayload != null) {
                String[] entry = {item.phoneNumber, encryptedPayload};
                
                // 伝送用バッファに追加
                sendBuffer.add(entry);
                
                // 重複チェック用に追加
                dupCheck.add(item.phoneNumber);
              }
            }
          }
        }
      }
      catch(Exception e) {
        // Any exception ends the loop. sendBuffer keeps the entries added so far, and the returned
        // count covers only the rows reached.
        e.printStackTrace();
      }
    }
    return dups;
  }

  
  
  /**
   * アイテムバックグランド読み出しスレッド
   */
  class ItemReadThread extends Thread {
    /**
     * Queue of positions waiting to be read, guarded by its own monitor.
     */
    private List<Integer> buffer = new ArrayList<Integer>();
    
    /**
     * リストにindexを追加
     * @param index インデックス
     */
    public void add(int index) {
      synchronized(buffer) {
        // A position requested again moves to the front, so the row most recently redrawn is read
        // first; new positions wait at the back.
        if(buffer.contains(index)) {
          buffer.remove((Integer)index);
          buffer.add(0, index);       // 優先的に読み出す
        }
        else {
          buffer.add(index);
        }
      }
    }

    /**
     * 読み出しスレッドを起こす
     */
    public void wakeup() {
      synchronized(buffer) {
        buffer.notifyAll();
      }
    }
    
    /**
     * メインループ
     */
    @Override
    public void run() {
      while(true) {
        int index = -1;
        synchronized(buffer) {
          if(buffer.size() > 0) {
            index = buffer.get(0);
            buffer.remove(0);
          }
        }
        // The read happens outside the lock so getView can keep queueing meanwhile. The refresh is
        // posted through handler so that notifyDataSetChanged runs on the adapter's creating
        // thread, not on this one.
        if(index >= 0) {
          // データ読み出し
          addressBook.readItemOfIndex(index, getItem(index));
          // データ変更通知
          handler.post(new Runnable() {

            @Override
            public void run() {
              notifyDataSetChanged();
            }
          });
        }
        else {
          try {
            synchronized(buffer) {
              // Rechecked under the lock so that an index added after the poll above is not missed
              // by sleeping.
              if(buffer.isEmpty()) {
                buffer.wait();
              }
            }
          }
          catch(InterruptedException e) {}
        }
      }
    }
    
  }
  
  
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // データ取得
    Item item = getItem(position);
    
    // 行レイアウトの適用
    View view;
    if(convertView == null){
      view = layoutInflater.inflate(R.layout.item_layout, parent, false);
      
      // ボタンのコールバック設定
      ImageButton b = (ImageButton)view.findViewById(R.id.warning);
      // The listener is set only when a row view is inflated; recycled views keep it.
      b.setOnClickListener(this);
    }
    else {
      view = convertView;
    }

    String name;
    String number;
    boolean checked = false;
    boolean sended = false;
    boolean warn = false;
    int nameColor = Color.BLACK;
    int textColor = Color.BLACK;
    // A null number means the entry has not been read yet, so the row shows a placeholder and its
    // position is queued.
    if(item.phoneNumber == null) {
      // まだ読み込んでいない
      name = "読み込み中...";
      number = "";
      
      // バックグランドスレッドにリスエスト
      itemReadThread.add(position);
      itemReadThread.wakeup();
    }
    else {
      name = getDisplayName(item);
      number = item.phoneNumber;
      checked = selectedIds.contains(number);
      sended = sendedIds.contains(number);
      
      // 色決定 
      nameColor = sended ? 0xFF989898 : Color.BLACK;
      textColor = nameColor;

      List<Integer> unacceptables = TNMisc.extractUnacceptable(name); 
      if(unacceptables.size() > 0) {
        // 警告
        nameColor = 0xFFFF9898;
        warn = true;
      }
      else {
        // 別名保存済み？
        if(aliasNames.containsKey(item.personalName)){
          nameColor = 0xFF9898FF;
        }
      }
    }
    
    // 各ビュー更新
    // 名前
    TextView tv = (TextView) view.findViewById(R.id.personalName);
    tv.setTextColor(nameColor);
    tv.setText(name);
    
    // 電話番号
    tv = (TextView) view.findViewById(R.id.phoneNumber);
    tv.setTextColor(textColor);
    tv.setText(number);

    // チェック状態反映
    ImageView iv = (ImageView)view.findViewById(R.id.checked);
    iv.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);

    // 送信済み反映
    iv = (ImageView)view.findViewById(R.id.sended);
    iv.setVisibility(sended ? View.VISIBLE : View.INVISIBLE);

    // 警告表示
    ImageButton b = (ImageButton)view.findViewById(R.id.warning);
    // The warning icon appears only on unchecked rows.
    b.setVisibility((warn && !checked) ? View.VISIBLE : View.INVISIBLE);
    
    return view;
  }
  
  @Override
  public void onClick(View v) {
    switch(v.getId()) {
    case R.id.warning:
      TNView.alert(getContext(), "Heartが表示できない文字が含まれています", "");
      break;
    
    }
 
  }
  
}
