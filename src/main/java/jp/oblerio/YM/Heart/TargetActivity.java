/*
 * Manages the list of send targets, each a name and phone number held in a database through
 * dbHelper and shown in a single-choice ListView through TargetAdapter. Add, edit and delete
 * actions write to the database, then build a new adapter from a fresh query and attach it to the
 * list, and showSelectedTarget refreshes the label and buttons. Add and edit dialogs show
 * target_edit_layout inflated into editParent, and their listeners read the typed text back from
 * it, so editParent must be set before the dialog opens. The back button returns the selected
 * target and the target count to the caller.
 */
package jp.oblerio.YM.Heart;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 送信先の管理画面を制御するクラスです。
 */
public class TargetActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Checked only when adding: once the count reaches this, the add button shows an alert instead
	 * of the input dialog.
	 */
	public static final int TARGET_MAX = 9999;
	TNMisc.DBOpenHelper dbHelper;
	/**
	 * Replaced rather than changed after each database write, so code should read this field again
	 * after any add, edit or delete.
	 */
	private TargetAdapter adapter;
	/**
	 * Holds the content of the most recently opened add or edit dialog; getStringOf and
	 * setTargetStringsToEdit walk its children.
	 */
	private LinearLayout editParent;
	
	@Override
	/**
	 * 画面構築時に呼び出されます。
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_target);
		
        // 送信先を読み込んでリストを構築する
        dbHelper = new TNMisc.DBOpenHelper(this);
        // When exactly one target is loaded, the adapter constructor preselects it.
        adapter = new TargetAdapter(this, dbHelper.targetsFromDB());
           
        ListView lv = (ListView)findViewById(R.id.targetListView);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener(this);
        lv.setAdapter(adapter);
        
        // 初期選択の設定
        Intent intent = getIntent();
        String initialTargetName = intent.getStringExtra("targetName");
        String initialTargetPhone = intent.getStringExtra("targetPhone");
        // Both extras are needed; if the pair is not in the list, selectedPos becomes -1 and the
        // label shows the select_target prompt.
        if (initialTargetName != null && initialTargetPhone != null) {
        	adapter.select(initialTargetName, initialTargetPhone);
        	showSelectedTarget();
        }
        if (adapter.getCount() == 0) {
        	ImageButton back = (ImageButton)findViewById(R.id.targetBackButton);
        	back.setImageResource(R.drawable.bt_next);
        }
        
        // 背景用の外観設定
        float maxY = TNView.screenHeight;
        TNView.layout(findViewById(R.id.targetBackground), 0, 0, 100, 43);

        // ボタンの外観とリスナー設定
        TNView.layout(findViewById(R.id.deleteAllTargetButton), 68.52f, 37.04f, 24.07f, 7.78f, this);
        
        // リストの外観設定
        TNView.layout(findViewById(R.id.targetTextView), 10, 25.2f, 80, 10);
        // Positions are in units of one percent of screen width, and maxY is the screen height in
        // those units; on a 1080x1920 screen maxY is about 177.8, so the list is 89.3 units, about
        // 964 px, tall.
        TNView.layout(findViewById(R.id.targetListView), 7.41f, 46.3f, 85.19f, maxY - 88.5f);
        
        // ボタンの外観とリスナー設定
        TNView.layout(findViewById(R.id.addTargetButton), 8.33f, maxY - 39.63f, 31.85f, 7.78f, this);
        // The bottom buttons are placed by subtracting from maxY, so they stay at a fixed distance
        // from the bottom on any screen height.
        TNView.layout(findViewById(R.id.editTargetButton), 41.83f, maxY - 39.63f, 50.74f, 7.78f, this);
        TNView.layout(findViewById(R.id.targetBackButton), 23.89f, maxY - 24.44f, 52.22f, 11.11f, this);
        
        // Needed even when no initial target is passed, because showSelectedTarget, which also
        // calls it, runs only in that case.
        checkButtons();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.target, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 選択の変更を画面に反映します。
	 */
	private void showSelectedTarget() {
        TextView tv = (TextView)findViewById(R.id.targetTextView);
        if (adapter.selectedPos < 0) {
        	tv.setText(R.string.select_target);
        } else {
    		TargetAdapter.Info info = adapter.getItem(adapter.selectedPos);
        	// Name and number are joined with a full-width space.
        	tv.setText(info.name + "　" + info.phoneNumber);
        }
        checkButtons();
	}
	
	/**
	 * ボタンの状態を更新します。
	 */
	private void checkButtons() {
    	TNView.setImageViewEnabled(findViewById(R.id.editTargetButton), (adapter.getSelection() != null));
    	View v = findViewById(R.id.deleteAllTargetButton);
    	// The delete-all button appears only once there are 10 or more targets.
    	v.setVisibility(adapter.getCount() < 10 ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.select(position);
		showSelectedTarget();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.addTargetButton:
			if (adapter.getCount() < TARGET_MAX) {
				// A new container each time, so getStringOf reads the fields of this dialog and
				// not an earlier one.
				editParent = new LinearLayout(TargetActivity.this);
				LayoutInflater li = LayoutInflater.from(TargetActivity.this);
				li.inflate(R.layout.target_edit_layout, editParent);
				TNView.input(TargetActivity.this, editParent,
						"送信先を入力してください", "送信先", "OK", "キャンセル", targetAddListener);
			} else {
				TNView.alert(TargetActivity.this, "送信先をこれ以上登録できません", "送信先");
			}
			break;
			
		case R.id.editTargetButton:
			TargetAdapter.Info info = adapter.getSelection();
			if (info != null) {
				editParent = new LinearLayout(TargetActivity.this);
				LayoutInflater li = LayoutInflater.from(TargetActivity.this);
				li.inflate(R.layout.target_edit_layout, editParent);
				// The fields are filled before the dialog is shown, so the user edits the current
				// values.
				setTargetStringsToEdit(info.name, info.phoneNumber);

				String msg = "変更する場合は入力後[完了]を押してください。\n"
							+ "削除する場合は[削除]を押してください";
				// Positive "完了" saves the change, neutral "削除" deletes the selection, and negative
				// "キャンセル" does nothing because targetEditListener ignores BUTTON_NEGATIVE.
				TNView.input(TargetActivity.this, editParent,
						msg, "送信先", "完了", "削除", "キャンセル", targetEditListener);
			}
			break;

		case R.id.deleteAllTargetButton:
			TNView.confirm(this, "全ての送信先を削除しますか?", "送信先", targetAllDeleteListener);
			break;

		case R.id.targetBackButton:
			Intent intent = new Intent();
	    	// Reuses the info variable declared in the edit case, which shares the switch scope.
	    	info = adapter.getSelection();
	    	if (info != null) {
	    		intent.putExtra("targetName", info.name);
	    		intent.putExtra("targetPhone", info.phoneNumber);
	    	}
	    	// The count is sent even with no selection; the name and phone are added only when a
	    	// target is selected.
	    	intent.putExtra("targetCount", adapter.getCount());
	    	setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
	
	// 送信先追加時のリスナー
    DialogInterface.OnClickListener targetAddListener = new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		if (which == DialogInterface.BUTTON_POSITIVE) {
            	String name = getStringOf(0, R.id.targetEditName);
            	// Hyphens are removed, so "090-1234-5678" is stored and compared for duplicates as
            	// "09012345678".
            	String phone = getStringOf(1, R.id.targetEditPhone).replace("-", "");
            	addOrEditTarget(name, phone, false);
    		}
    	}
    };
        
    // 送信先編集時のリスナー
    DialogInterface.OnClickListener targetEditListener = new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		if (which == DialogInterface.BUTTON_POSITIVE) {
    			if (adapter.selectedPos >= 0) {
	            	String name = getStringOf(0, R.id.targetEditName);
	            	String phone = getStringOf(1, R.id.targetEditPhone).replace("-", "");
	            	addOrEditTarget(name, phone, true);
    			}
    		}
    		if (which == DialogInterface.BUTTON_NEUTRAL) {
    			deleteTarget(adapter.getSelection());
    		}
    	}
    };
        
	// 全送信先削除時の確認ダイアログ
    DialogInterface.OnClickListener targetAllDeleteListener = new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		if (which == DialogInterface.BUTTON_POSITIVE) {
    			deleteTargetAll();
    		}
    	}
    };
    
    /**
     * 指定したEditTextの文字列を取得します。
     * @param index EditTextのインデックス（0から）
     * @param id EditTextのresId
     * @return 取得した文字列
     */
    private String getStringOf(int index, int id) {
    	// Expects the first child of editParent to be a ViewGroup whose children at positions 0
    	// and 1 are ViewGroups holding the name and phone EditTexts; index picks the row before
    	// the id lookup.
    	ViewGroup owner1 = (ViewGroup)editParent.getChildAt(0);
    	ViewGroup  owner2 = (ViewGroup)owner1.getChildAt(index);
    	EditText edit = (EditText)owner2.findViewById(id);
    	return edit.getText().toString();
    }
    
    /**
     * 編集用画面にテキストをセットします。
     * @param name 名称
     * @param phone 電話番号
     */
    private void setTargetStringsToEdit(String name, String phone) {
    	ViewGroup owner1 = (ViewGroup)editParent.getChildAt(0);
		ViewGroup owner2 = (ViewGroup)owner1.getChildAt(0);
    	EditText edit = (EditText)owner2.findViewById(R.id.targetEditName);
    	edit.setText(name);
		owner2 = (ViewGroup)owner1.getChildAt(1);
    	edit = (EditText)owner2.findViewById(R.id.targetEditPhone);
    	edit.setText(phone);
    }
    
    /**
     * 指定した内容の送信先をリストに追加/上書きします。
     * @param name 名称
     * @param phone 電話番号
     * @param update 上書き指示(true=上書き)
     */
    private void addOrEditTarget(String name, String phone, boolean update) {
		int sameDataPos = adapter.indexOf(name, phone);		
		if (phone.length() == 0) {
			TNView.alert(TargetActivity.this, "電話番号が指定されていません", "送信先");
		} else 	if (sameDataPos >= 0 && (!update || (update && sameDataPos != adapter.selectedPos))) {
			TNView.alert(TargetActivity.this, "重複する送信先があります", "送信先");
		} else {
			TargetAdapter.Info selectInfo = adapter.getSelection();
			if (update) {
				if (selectInfo != null) {
					// An update deletes the old row and then adds the new one, and selectInfo is
					// replaced so that the edited entry is selected after the rebuild; an add
					// keeps the previous selection.
					dbHelper.deleteTargetFromDB(selectInfo.name, selectInfo.phoneNumber);
				}
				selectInfo = new TargetAdapter.Info(name, phone);
			}
			dbHelper.addTargetToDB(name, phone);
			// The new adapter may select position 0 if it holds one entry; select below overrides
			// that whenever a previous selection exists.
			adapter = new TargetAdapter(TargetActivity.this, dbHelper.targetsFromDB());

			if (selectInfo != null) {
				adapter.select( selectInfo.name, selectInfo.phoneNumber);
			}
			ListView lv = (ListView)findViewById(R.id.targetListView);
			lv.setAdapter(adapter);
        	showSelectedTarget();
		}
    }
    
    /**
     * 指定した送信先を削除します。
     * @param info 削除したい送信先情報
     */
    private void deleteTarget(TargetAdapter.Info info) {
    	if (info != null) {
        	dbHelper.deleteTargetFromDB(info.name, info.phoneNumber);
    	}
		// The rebuilt adapter has no selection unless exactly one target remains, which its
		// constructor selects.
		adapter = new TargetAdapter(TargetActivity.this, dbHelper.targetsFromDB());
		ListView lv = (ListView)findViewById(R.id.targetListView);
		lv.setAdapter(adapter);
    	showSelectedTarget();
    }

    /**
     * 全送信先を削除します。
     */
    private void deleteTargetAll() {
    	// With an empty list selectedPos is -1, so the label shows the prompt, edit is disabled
    	// and delete-all is hidden.
    	dbHelper.deleteTargetAllFromDB();
		adapter = new TargetAdapter(TargetActivity.this, dbHelper.targetsFromDB());
		ListView lv = (ListView)findViewById(R.id.targetListView);
		lv.setAdapter(adapter);
    	showSelectedTarget();
    }
}
