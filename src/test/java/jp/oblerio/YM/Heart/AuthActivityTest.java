/*
 * Drives AuthActivity under Robolectric with a message extra and checks its result contract. OK is
 * enabled only for exactly four digits, which come back as the "authNumber" extra MainActivity
 * reads. Cancel returns RESULT_CANCELED, and a button toggles the explanation.
 */
package jp.oblerio.YM.Heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

	private AuthActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class);
		intent.putExtra("message", "認証番号を入力してください");
		return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
	}

	@Test
	public void okOnlyForFourDigitsAndReturnsThem() {
		AuthActivity activity = start();
		EditText edit = activity.findViewById(R.id.authNumberEdit);
		View ok = activity.findViewById(R.id.authOKButton);
		// Empty text, too few digits, and a letter among four characters must all keep OK
		// disabled.
		for (String s : new String[] {"", "123", "12a4"}) {
			edit.setText(s);
			assertFalse(s, ok.isEnabled());
		}
		edit.setText("1234");
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The number comes back under the same extra name MainActivity.onActivityResult passes to
		// sendTransferData.
		assertEquals("1234", shadowOf(activity).getResultIntent().getStringExtra("authNumber"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelReturnsNothing() {
		AuthActivity activity = start();
		activity.findViewById(R.id.authCancelButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void explanationButtonShowsAndHidesIt() {
		AuthActivity activity = start();
		View button = activity.findViewById(R.id.authShowExpButton);
		View explanation = activity.findViewById(R.id.authScrollView);
		// The explanation starts hidden, and each click flips it between INVISIBLE and VISIBLE.
		assertEquals(View.INVISIBLE, explanation.getVisibility());
		button.performClick();
		assertEquals(View.VISIBLE, explanation.getVisibility());
		button.performClick();
		assertEquals(View.INVISIBLE, explanation.getVisibility());
	}
}
