/*
 * Exercises TargetActivity alone under Robolectric. It adds, edits, deletes and bulk-deletes
 * targets through its dialogs, checks the listed "name:phone" pairs and the pick label, and checks
 * the result the back button returns. Dialogs are found as the latest AlertDialog. Each button
 * press idles the main looper so posted updates land before the assertions.
 */
package jp.oblerio.YM.Heart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TargetActivityTest {

	private TargetActivity start(Intent intent) {
		// MainActivity.onCreate calls TNView.initialize before this screen can open, and this test
		// does the same because it starts TargetActivity alone.
		TNView.initialize(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(TargetActivity.class, intent).setup().get();
	}

	private static AlertDialog click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The add and edit dialogs share the targetEditName and targetEditPhone fields, so one helper
	 * fills both kinds and confirms them.
	 */
	private static void fill(AlertDialog dialog, String name, String phone) {
		((EditText)dialog.findViewById(R.id.targetEditName)).setText(name);
		((EditText)dialog.findViewById(R.id.targetEditPhone)).setText(phone);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static String listed(TargetActivity activity) {
		ListView lv = activity.findViewById(R.id.targetListView);
		String res = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			TargetAdapter.Info info = (TargetAdapter.Info)lv.getAdapter().getItem(i);
			res += info.name + ":" + info.phoneNumber + " ";
		}
		// The pairs are joined by spaces, and an empty list gives "".
		return res.trim();
	}

	private static CharSequence latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void addsTargetsAndRefusesEmptyOrDuplicatePhone() {
		TargetActivity activity = start(new Intent());
		fill(click(activity, R.id.addTargetButton), "Sato", "090-1111-2222");
		fill(click(activity, R.id.addTargetButton), "Abe", "0803333");
		// Hyphens are stripped on entry. Abe is listed before Sato even though Sato was added
		// first.
		assertEquals("Abe:0803333 Sato:09011112222", listed(activity));

		fill(click(activity, R.id.addTargetButton), "Kato", "");
		assertEquals("電話番号が指定されていません", latestMessage());
		// "080-3333" becomes "0803333", the same as Abe's number, so it is refused and the list
		// stays unchanged.
		fill(click(activity, R.id.addTargetButton), "Abe", "080-3333");
		assertEquals("重複する送信先があります", latestMessage());
		assertEquals("Abe:0803333 Sato:09011112222", listed(activity));
	}

	@Test
	public void editReplacesAndDeleteRemovesTheSelection() {
		TNMisc.DBOpenHelper db = new TNMisc.DBOpenHelper(RuntimeEnvironment.getApplication());
		db.addTargetToDB("Abe", "0801");
		db.addTargetToDB("Sato", "0902");
		TargetActivity activity = start(new Intent());
		ListView lv = activity.findViewById(R.id.targetListView);
		// Selecting row 0 picks Abe, whose phone then pre-fills the edit dialog.
		lv.performItemClick(null, 0, 0);

		AlertDialog edit = click(activity, R.id.editTargetButton);
		assertEquals("0801", ((EditText)edit.findViewById(R.id.targetEditPhone)).getText().toString());
		fill(edit, "Ueda", "0803");
		assertEquals("Sato:0902 Ueda:0803", listed(activity));
		assertEquals("Ueda　0803", ((TextView)activity.findViewById(R.id.targetTextView)).getText().toString());

		// In the edit dialog the neutral button deletes the selected target.
		press(click(activity, R.id.editTargetButton), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Sato:0902", listed(activity));
	}

	@Test
	public void deleteAllIsOfferedFromTenTargets() {
		TNMisc.DBOpenHelper db = new TNMisc.DBOpenHelper(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 9; i++) {
			db.addTargetToDB("T" + i, "090" + i);
		}
		TargetActivity activity = start(new Intent());
		View deleteAll = activity.findViewById(R.id.deleteAllTargetButton);
		// With 9 targets the delete-all button is hidden, and adding a tenth shows it.
		assertEquals(View.INVISIBLE, deleteAll.getVisibility());
		fill(click(activity, R.id.addTargetButton), "T10", "09010");
		assertEquals(View.VISIBLE, deleteAll.getVisibility());

		press(click(activity, R.id.deleteAllTargetButton), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", listed(activity));
		// Emptying the list hides the button again.
		assertEquals(View.INVISIBLE, deleteAll.getVisibility());
	}

	@Test
	public void showsTheGivenPickAndBackReturnsIt() {
		TNMisc.DBOpenHelper db = new TNMisc.DBOpenHelper(RuntimeEnvironment.getApplication());
		db.addTargetToDB("Abe", "0801");
		db.addTargetToDB("Sato", "0902");
		TargetActivity activity = start(new Intent().putExtra("targetName", "Sato").putExtra("targetPhone", "0902"));
		assertEquals("Sato　0902", ((TextView)activity.findViewById(R.id.targetTextView)).getText().toString());

		activity.findViewById(R.id.targetBackButton).performClick();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Sato", result.getStringExtra("targetName"));
		assertEquals("0902", result.getStringExtra("targetPhone"));
		// Back returns RESULT_OK with the pick passed in and the number of stored targets, here 2.
		assertEquals(2, result.getIntExtra("targetCount", -1));
	}
}
