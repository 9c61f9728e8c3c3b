/*
 * Screen that asks for a four-digit authentication number and hands it back to the calling
 * activity as a result. onCreate lays out the panel, title, message, input, buttons and a hidden
 * explanation area through TNView. It shows the text passed in the "message" extra and attaches a
 * text watcher so every edit re-runs checkButtons. OK returns RESULT_OK with the typed text under
 * "authNumber", and Cancel returns RESULT_CANCELED. The explanation button toggles the explanation
 * area and the soft keyboard in opposite directions.
 */
package jp.oblerio.YM.Heart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class AuthActivity extends Activity implements View.OnClickListener {
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // キーボードを常に表示
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
    );

    
    setContentView(R.layout.activity_auth);
    
    // Called before any TNView.layout call and before TNView.screenHeight is read below.
    TNView.initialize(this);
    
    // ビュー初期化
    float maxY = TNView.screenHeight;

    // パネル
    float top = 0;
    float height = 90;
    TNView.layout(findViewById(R.id.authPanel), 0, top, 100, height);

    // タイトル
    top = 0;
    height = 10.74f;
    TNView.layout(findViewById(R.id.authTitleView), 0, top, 100, height);

    // メッセージ
    top = 16.52f;
    height = 24.44f;
    TNView.layout(findViewById(R.id.authTextView), 12.78f, top, 74.07f, height);

    // 認証部
    top = 40;
    height = 12;
    TNView.layout(findViewById(R.id.authNumberEdit), 38, top, 24, height);

    // キャンセルボタン
    top = 55.93f;
    height = 11.11f;
    // The trailing this is passed only for the three buttons whose ids onClick handles.
    TNView.layout(findViewById(R.id.authCancelButton), 12.96f, top, 34.63f, height, this);

    // OKボタン
    TNView.layout(findViewById(R.id.authOKButton), 52.41f, top, 34.63f, height, this);

    // 説明表示ボタン
    top = 69.07f;
    height = 9.26f;
    TNView.layout(findViewById(R.id.authShowExpButton), 19.63f, top, 60.74f, height, this);

    // 認証番号の説明
    top = 81.85f;
    // This is the only height derived from TNView.screenHeight, so the explanation area takes what
    // remains of the screen. It starts invisible, and only the explanation button shows it.
    TNView.layout(findViewById(R.id.authScrollView), 7.41f, top, 85.19f, maxY - 95.0f);
    findViewById(R.id.authScrollView).setVisibility(View.INVISIBLE);

    // インテント経由でメッセージ取得
    Intent intent = getIntent();
    String msg = intent.getStringExtra("message");
    TextView tv = (TextView)findViewById(R.id.authTextView);
    // A missing "message" extra leaves the text null.
    tv.setText(msg);

    // 認証ナンバーエディット、是非チェック
    setInputCheckOfAuthNumber((EditText)findViewById(R.id.authNumberEdit));

    // 説明表示ボタン
    setButtonState((ImageButton)findViewById(R.id.authShowExpButton));
    
    // ボタンチェック
    checkButtons();
  }

  /**
   * 認証番号のエディット、チェック設定
   */
  private void setInputCheckOfAuthNumber(EditText edit) {
    TextWatcher watcher = new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        checkButtons();     // ボタンの状態チェック
      }
    };
    
    edit.addTextChangedListener(watcher);

  }

  /**
   * 表示ボタンの状態設定
   */
  private void setButtonState(ImageButton b) {
    // The selected flag holds the toggle state: selected shows the close image, unselected shows
    // the open image.
    b.setImageResource(b.isSelected() ? R.drawable.bt_code_check_close : R.drawable.bt_code_check_open);
  }

  /**
   * ボタン状態のチェック
   */
  private void checkButtons() {
    EditText e = (EditText)findViewById(R.id.authNumberEdit);
    String auth = e.getText().toString();
    // Both conditions are needed: the length test alone accepts "12a4", and the digit count alone
    // accepts longer input. Since "12a4" has only three digits, OK stays disabled.
    boolean ok = (auth.length() == 4) && (auth.replaceAll("[^0-9]", "").length() == 4);
    TNView.setImageViewEnabled(findViewById(R.id.authOKButton), ok);

  }
  
  /**
   * クリックイベント
   */
  @Override
  public void onClick(View v) {
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    EditText edit = (EditText)findViewById(R.id.authNumberEdit);

    switch(v.getId()) {
    case R.id.authOKButton:
      // キーボード消す
      imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
      // OKボタンを押していれば認証番号をインテントにつけて返す        
      Intent data = new Intent();
      data.putExtra("authNumber", edit.getText().toString());
      setResult(RESULT_OK, data);
      finish();
      break;

    case R.id.authCancelButton:
      // キャンセルボタンを押していたらキャンセルを返す
      setResult(RESULT_CANCELED, null);
      finish();
      break;
      
    case R.id.authShowExpButton:
      ImageButton b = (ImageButton)findViewById(R.id.authShowExpButton);
      // The selection is flipped first because both the icon and the branch below read it.
      b.setSelected(!b.isSelected());
      setButtonState(b);

      View scrollView = findViewById(R.id.authScrollView);
      if(b.isSelected()) {
        // 認証番号の説明を表示させる
        scrollView.setVisibility(View.VISIBLE);
        // ソフトウェアキーボードを消す
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
      }
      else {
        // 認証番号の説明を隠す
        scrollView.setVisibility(View.INVISIBLE);
        // ソフトウェアキーボードを表示させる
        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
      }
      break;
    
    }

  }
  
  
}
