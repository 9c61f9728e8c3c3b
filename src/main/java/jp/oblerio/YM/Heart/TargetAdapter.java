/*
 * Shows Info name and phone pairs as target_layout rows and tracks one selected row in
 * selectedPos, where -1 means none. Selection changes call notifyDataSetChanged so each row
 * redraws its check mark. The constructor preselects row 0 when the list has exactly one entry.
 */
package jp.oblerio.YM.Heart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 送信先のテーブルに使用するアダプタです。
 */
public class TargetAdapter extends ArrayAdapter<TargetAdapter.Info> {
	public static class Info {
		public String name;
		public String phoneNumber;
		public Info() {
			name = "";
			phoneNumber = "";
		}
		public Info(String n, String p) {
			// Null becomes an empty string, so indexOf can call equals on the stored fields.
			name = (n == null ? "" : n);
			phoneNumber = (p == null ? "" : p);
		}
	}

	private LayoutInflater layoutInflater;
	/**
	 * select(int) stores the value without checking it against getCount.
	 */
	public int selectedPos = -1;
	
	/**
	 * コンストラクタです。
	 * @param context コンテキスト
	 * @param objects リストの対象となる配列
	 */
	public TargetAdapter(Context context, List<Info> objects) {
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, objects);
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (objects.size() == 1) {
			selectedPos = 0;
		}
	}
	
	/**
	 * 指定した内容のインデックスを取得します。
	 * 名称が同じでも電話番号が異なる場合は別と判断します。
	 * @param name 名前
	 * @param phone 電話番号
	 * @return 見つかったインデックス。存在しない場合は-1
	 */
	public int indexOf(String name, String phone) {
		for (int i=0 ; i<getCount() ; i++) {
			Info info = getItem(i);
			if (info.name.equals(name) && info.phoneNumber.equals(phone)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 現在選択しているアイテムの内容を取得します。
	 * @return アイテムがなければnull
	 */
	public Info getSelection() {
		return (selectedPos >= 0 ? getItem(selectedPos) : null);
	}
	
	/**
	 * 指定したインデックスを選択状態にします。
	 * @param position インデックス
	 */
	public void select(int position) {
		selectedPos = position;
		notifyDataSetChanged();
	}
	
	/**
	 * 指定したアイテムを選択状態にします。
	 * @param name 名前
	 * @param phone 電話番号
	 */
	public void select(String name, String phone) {
		selectedPos = indexOf(name, phone);
		notifyDataSetChanged();
	}
	
	/**
	 * 選択されているアイテムを削除します。
	 */
	public void removeSelected() {
		if (selectedPos >= 0) {
			remove(getSelection());
			// Reset after removal because the remaining positions shift.
			selectedPos = -1;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Info info = getItem(position);
		
		// A recycled row is reused, so every field, including the check mark, is set again below.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.target_layout, parent, false);
		}
		
		TextView tv = (TextView) convertView.findViewById(R.id.targetName);
		tv.setText(info.name);

		tv = (TextView) convertView.findViewById(R.id.targetNumber);
		tv.setText(info.phoneNumber);
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.targetChecked);
		// INVISIBLE rather than GONE keeps the row layout the same width whether or not it is
		// checked.
		iv.setVisibility(selectedPos == position ? View.VISIBLE : View.INVISIBLE);
		
		return convertView;
	}
}
