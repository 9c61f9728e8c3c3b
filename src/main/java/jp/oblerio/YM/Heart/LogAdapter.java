/*
 * Shows send log entries as list rows; each Info holds the success flag, result code, time, target
 * and phone number. getView reuses or inflates a row and colors all four text fields black for
 * success or light red for failure. resultCode is carried in Info but never displayed.
 */
package jp.oblerio.YM.Heart;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class LogAdapter extends ArrayAdapter<LogAdapter.Info> {

  static public class Info {
    public boolean success = false;
    public int resultCode = 0;
    public String dateTime = null;
    public String targetNumber = null;
    public String phoneNumber = null;
    
    /**
     * Fields keep the defaults above: false, 0 and nulls.
     */
    public Info() { }
    
    public Info(boolean success, int resultCode, String dateTime, String targetNumber, String phoneNumber) {
      this.success = success;
      this.resultCode = resultCode;
      this.dateTime = dateTime;
      this.targetNumber = targetNumber;
      this.phoneNumber = phoneNumber;
    }
  }
  
  private LayoutInflater layoutInflater;
  
  public LogAdapter(Context context, List<LogAdapter.Info> objects) {
    super(context, 0, objects);
    
    layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // データ取得
    Info info = getItem(position);
    
    // 行レイアウトの適用
    View view;
    // Recycled rows are reused as they are; every field is overwritten below, so nothing from the
    // previous entry remains.
    if(convertView == null){
      view = layoutInflater.inflate(R.layout.log_layout, parent, false);
      
    }
    else {
      view = convertView;
    }

    // 色決定 
    int color = info.success ? Color.BLACK : Color.rgb(255, 127, 127);

    // 成功フラグ
    TextView tv = (TextView)view.findViewById(R.id.logFailure);
    tv.setTextColor(color);
    tv.setText(info.success ? "成功" : "失敗");

    // 時間
    tv = (TextView)view.findViewById(R.id.logDateTime);
    tv.setTextColor(color);
    tv.setText(info.dateTime);
    
    // 対象
    tv = (TextView)view.findViewById(R.id.logTarget);
    tv.setTextColor(color);
    tv.setText(info.targetNumber);

    // 番号
    tv = (TextView)view.findViewById(R.id.logNumber);
    tv.setTextColor(color);
    tv.setText(info.phoneNumber);
    
    return view;
  }
  
  
  
}
