package jp.oblerio.YM.Heart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * ビューに関するメソッドをまとめたクラスです。
 */
public class TNView {
	/**
	 * Filled by initialize(); until then layout() scales by the defaults below.
	 */
	public static Point screenPixels = new Point();
	/**
	 * Pixels per 1% of screen width; every layout value, heights included, is multiplied by this.
	 */
	public static float screenCoeff = 1.0f;
	/**
	 * Screen height in the same width-percent units, so views can be placed relative to the
	 * bottom.
	 */
	public static float screenHeight = 150.0f;
	
	/**
	 * 準備段階で呼び出すメソッドです。
	 * @param context コンテキスト
	 */
	public static void initialize(Context context) {
        //スクリーン画素数の取得
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display disp = wm.getDefaultDisplay();
        disp.getSize(screenPixels);
        // Example: 1080x1920 px gives screenCoeff 10.8 and screenHeight about 177.8.
        screenCoeff = screenPixels.x / 100.0f;
        screenHeight = (float)screenPixels.y / screenCoeff;
        
        //Unicode辞書の準備
        TNMisc.loadUnicodeSet(context, "glyph_list.txt");        
	}
	
	/**
	 * ビューの位置とサイズを設定します。
	 * @param view ビュー
	 * @param x X座標
	 * @param y Y座標
	 * @param width 幅[%]
	 * @param height 高さ[%]
	 */
	public static void layout(View view, float x, float y, float width, float height) {
		// The view must already have FrameLayout.LayoutParams, or this cast fails; addView sets
		// placeholder params for that reason.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
		// The casts truncate: 7.78% at coeff 10.8 is 84.02, which becomes 84 px.
		params.width = (int)(screenCoeff * width);
		params.height = (int)(screenCoeff * height);
		// Only the left and top margins are set, so x and y are offsets from the parent
		// FrameLayout's top-left corner.
		params.setMargins((int)(screenCoeff * x), (int)(screenCoeff * y), 0, 0);
		view.setLayoutParams(params);
	}

	/**
	 * ボタンの位置とサイズおよびタッチ処理を設定します。
	 * @param button ボタン
	 * @param x X座標
	 * @param y Y座標
	 * @param width 幅[%]
	 * @param height 高さ[%]
	 * @param listener タッチ処理リスナー
	 */
	public static void layout(View button, float x, float y, float width, float height,
			View.OnClickListener listener) {
		TNView.layout(button, x, y, width, height);
		// The button must be an ImageView.
		ImageView b = (ImageView)button;
		b.setScaleType(ImageView.ScaleType.FIT_XY);
		// A transparent background leaves only the stretched image visible.
		b.setBackgroundColor(Color.TRANSPARENT);

		button.setOnClickListener(listener);
		// The effect listener returns false, so the click listener set above still fires.
		button.setOnTouchListener(new ButtonClickEffect());
	}
	
	/**
	 * ViewGroupにViewを追加します。
	 * @param context コンテキスト
	 * @param parent 親となるViewGroup
	 * @param index 追加するインデックス
	 * @param x X座標
	 * @param y Y座標
	 * @param width 幅[%]
	 * @param height 高さ[%]
	 */
	public static void addView(Context context, ViewGroup parent,
			int index, float x, float y, float width, float height) {
		View v = new View(context);
		v.setBackgroundColor(Color.LTGRAY);
		// These 1x1 params only exist so that layout() has FrameLayout params to cast and
		// overwrite.
		v.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
		layout(v, x, y, width, height);
		parent.addView(v, index);
	}
	
	/**
	 * ViewがImageViewの場合、そのenabledを設定します。
	 * @param v 対象のView
	 * @param enabled enabledの設定値
	 */
	public static void setImageViewEnabled(View v, boolean enabled) {
		// v must be an ImageView, or this cast throws.
		ImageView iv = (ImageView)v;
		iv.setEnabled(enabled);
		if (enabled) {
			iv.setColorFilter(null);
		} else {
			// A white tint at alpha 100/255 lightens the image to show the disabled state.
			iv.setColorFilter(Color.argb(100, 255, 255, 255));
		}
	}
	
	/**
	 * Viewのタッチ処理が外部に影響しないよう設定します。
	 * @param view 対象のView
	 */
	public static void setBlockingView(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every event keeps touches from reaching the views underneath.
				return true;
			}
		});
	}
	
	/**
	 * アラートを表示します。
	 * @param message メッセージ文字列
	 * @param title タイトル文字列（省略可）
	 */
	public static void alert(Context context, String message, String title) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setNeutralButton("OK", null);
		AlertDialog ad = adb.create();
		ad.show();
	}

	/**
	 * アラートを表示します。
	 * @param message メッセージ文字列
	 * @param title タイトル文字列（省略可）
	 * @param listener OK時に呼び出されるリスナー
	 */
	public static void alert(Context context, String message, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setNeutralButton("OK", listener);
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	/**
	 * Yes/Noを確認するダイアログを表示します。
	 * @param message メッセージ文字列
	 * @param title タイトル文字列（省略可）
	 * @param listener Yes/No時に呼び出されるリスナー
	 */
	public static void confirm(Context context, String message, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setPositiveButton("はい", listener);
		// Both buttons share one listener, so it must tell them apart by which (BUTTON_POSITIVE or
		// BUTTON_NEGATIVE).
		adb.setNegativeButton("いいえ", listener);
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	/**
	 * Yes/Noを確認するダイアログを表示します。
	 * @param message メッセージ文字列
	 * @param title タイトル文字列（省略可）
	 * @param positiveText 肯定側の表示文字列
	 * @param negativeText 否定側の表示文字列
	 * @param listener Yes/No時に呼び出されるリスナー
	 */
	public static void confirm(Context context, String message, String title,
			String positiveText, String negativeText, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setPositiveButton(positiveText, listener);
		adb.setNegativeButton(negativeText, listener);
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	/**
	 * 独自レイアウトをダイアログに表示します。
	 * @param view 表示するレイアウト
	 * @param message ダイアログ内容文字列（省略可）
	 * @param title タイトル文字列（省略可）
	 * @param okLabel OKボタンのラベル
	 * @param listener OK時に呼び出されるリスナー
	 */
	public static void input(Context context, View view, String message, String title,
			String okLabel, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setView(view);
		adb.setPositiveButton(okLabel, listener);
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	/**
	 * 独自レイアウトをダイアログに表示します。
	 * @param view 表示するレイアウト
	 * @param message ダイアログ内容文字列（省略可）
	 * @param title タイトル文字列（省略可）
	 * @param okLabel OKボタンのラベル
	 * @param cancelLabel Cancelボタンのラベル
	 * @param listener OK/Cancel時に呼び出されるリスナー
	 */
	public static void input(Context context, View view, String message, String title,
			String okLabel, String cancelLabel, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setView(view);
		adb.setPositiveButton(okLabel, listener);
		adb.setNegativeButton(cancelLabel, listener);
		AlertDialog ad = adb.create();
		ad.show();
	}
	
	/**
	 * 独自レイアウトをダイアログに表示します。
	 * @param view 表示するレイアウト
	 * @param message ダイアログ内容文字列（省略可）
	 * @param title タイトル文字列（省略可）
	 * @param okLabel OKボタンのラベル
	 * @param cancelLabel1 Cancel1ボタンのラベル
	 * @param cancelLabel2 Cancel2ボタンのラベル
	 * @param listener OK/Cancel1/Cancel2時に呼び出されるリスナー
	 */
	public static void input(Context context, View view, String message, String title,
			String okLabel, String cancelLabel1, String cancelLabel2, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setView(view);
		adb.setPositiveButton(okLabel, listener);
		// cancelLabel1 goes on the neutral button, so the listener sees BUTTON_NEUTRAL for it.
		adb.setNeutralButton(cancelLabel1, listener);
		adb.setNegativeButton(cancelLabel2, listener);
		AlertDialog ad = adb.create();
		ad.show();
	}

	/**
	 * ボタンのON/OFF時の効果描画を行うリスナークラスです。
	 */
	private static class ButtonClickEffect implements View.OnTouchListener {
		/**
		 * Darkens the image while it is pressed and removes the tint on release or cancel.
		 */
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView iv = (ImageView)v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				iv.setColorFilter(Color.argb(100, 0, 0, 0));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				iv.setColorFilter(null);
				break;
			}
			// Returning false lets the click listener handle the click as well.
			return false;
		}
	}
}
