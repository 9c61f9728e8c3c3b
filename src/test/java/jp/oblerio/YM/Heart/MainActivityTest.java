/*
 * Runs MainActivity end to end under Robolectric over three seeded contacts. It checks how rows
 * are displayed, selection against the room left, aliases, warnings and sent marks kept in
 * preferences. It also covers the send round trip through AuthActivity, RC4-encrypted SMS with
 * logging, and vCard import. Helpers read rows through the adapter, write the target and its sent
 * set straight into the activity's preference file, and press dialog buttons, idling the main
 * looper after each so posted work runs.
 */
package jp.oblerio.YM.Heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void seedContacts() {
		// The stub provider answers the contacts authority, so AddressBook reads these rows as if
		// they were the phone's contacts.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		ContactsProviderStub.insert(context.getContentResolver(), "山田太郎", "やまだたろう", "090-1111-2222");
		ContactsProviderStub.insert(context.getContentResolver(), "佐藤花子", "さとうはなこ", "+81 90-1234-5678");
		ContactsProviderStub.insert(context.getContentResolver(), "髙橋健", "たかはしけん", "070-3333-4444");
	}

	private MainActivity start() throws Exception {
		// setup runs create, start and resume. readRows then waits until every row has its phone
		// number, so rows and status are final before the checks.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppStart.readRows(list(activity));
		return activity;
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.itemListView);
	}

	private static View row(Activity activity, int position) {
		ListView lv = list(activity);
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int position, int id) {
		return row(activity, position).findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String status(Activity activity) {
		return text(activity.getWindow().getDecorView(), R.id.statusTextView);
	}

	private SharedPreferences prefs() {
		// Same file MainActivity gets from getPreferences, which is named after the activity
		// class.
		return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	private void setTarget(String name, String phone, Set<String> sended) {
		// The sent set is stored under ItemAdapter.prefSendedPhones plus the phone, which
		// checkSended reads. For example, maxTransCount-2 entries leave a room of 2.
		prefs().edit().putString("targetName", name).putString("targetPhone", phone)
				.putStringSet(ItemAdapter.prefSendedPhones + phone, sended).commit();
	}

	private static void forgetCachedPreferences() throws Exception {
		// Dropping the static cache makes the next start reload the file, which proves the marks
		// reached disk and not just memory.
		ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
	}

	private static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs anything the button handler posted before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartListsTheAddressBookAndOpensTargets() throws Exception {
		ContactsProviderStub.insert(context.getContentResolver(), "あいうえおかきくけこさしす", "", "0901");
		MainActivity activity = start();
		// A 13-character name is shown cut to its first 12 characters.
		assertEquals("あいうえおかきくけこさし", text(row(activity, 0), R.id.personalName));
		assertEquals("佐藤花子", text(row(activity, 1), R.id.personalName));
		// Separators are dropped and the leading "+" becomes "010", so "+81 90-1234-5678" shows as
		// "010819012345678". The reading "さとうはなこ" becomes the katakana "サトウハナコ".
		assertEquals("010819012345678", text(row(activity, 1), R.id.phoneNumber));
		assertEquals("サトウハナコ", ((AddressBook.Item)list(activity).getAdapter().getItem(1)).personalKana);
		assertEquals("山田太郎", text(row(activity, 2), R.id.personalName));
		assertEquals("09011112222", text(row(activity, 2), R.id.phoneNumber));
		assertTrue(status(activity).startsWith(context.getString(R.string.select_target)));

		// With no saved target and an empty target table, onCreate opens TargetActivity, whose
		// back button here carries the bt_next drawable.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TargetActivity.class.getName(), started.getComponent().getClassName());
		TargetActivity targets = Robolectric.buildActivity(TargetActivity.class, started).setup().get();
		ImageButton back = targets.findViewById(R.id.targetBackButton);
		assertEquals(R.drawable.bt_next, shadowOf(back.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tapTogglesAndSelectAllStopsAtTheRoom() throws Exception {
		Set<String> sended = new HashSet<String>();
		// maxTransCount-2 marks leave room for 2, so select-all checks only rows 0 and 1 and
		// leaves row 2 unchecked.
		for (int i = 0; i < ItemAdapter.maxTransCount - 2; i++) {
			sended.add("s" + i);
		}
		setTarget("Abe", "0801", sended);
		MainActivity activity = start();
		list(activity).performItemClick(null, 1, 0);
		assertTrue(shown(activity, 1, R.id.checked));
		assertTrue(status(activity).endsWith("選択 1件　送信可能 2件"));
		list(activity).performItemClick(null, 1, 0);
		assertEquals(false, shown(activity, 1, R.id.checked));

		shadowOf(activity).clickMenuItem(R.id.menuSelectAll);
		assertTrue(status(activity).endsWith("選択 2件　送信可能 2件"));
		assertTrue(shown(activity, 0, R.id.checked) && shown(activity, 1, R.id.checked));
		assertEquals(false, shown(activity, 2, R.id.checked));

		shadowOf(activity).clickMenuItem(R.id.menuClearSelection);
		assertTrue(status(activity).endsWith("選択 0件　送信可能 2件"));
	}

	@Test
	public void aliasReplacesTheNameUntilRemoved() throws Exception {
		MainActivity activity = start();
		ListView lv = list(activity);
		// The listener is called directly with a null view, since only the position is used.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText)shadowOf(dialog).getView();
		assertEquals("佐藤花子", edit.getText().toString());
		edit.setText("ハナ");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ハナ", text(row(activity, 0), R.id.personalName));
		// An aliased name is drawn in 0xFF9898FF. The second start shows that the alias was stored
		// through dbHelper.
		assertEquals(0xFF9898FF, ((TextView)row(activity, 0).findViewById(R.id.personalName)).getCurrentTextColor());

		activity = start();
		lv = list(activity);
		assertEquals("ハナ", text(row(activity, 0), R.id.personalName));
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// The neutral button removes the alias, and the contact's own name returns.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("佐藤花子", text(row(activity, 0), R.id.personalName));
	}

	@Test
	public void unshowableNameGetsAWarningThatExplains() throws Exception {
		MainActivity activity = start();
		assertEquals("髙橋健", text(row(activity, 2), R.id.personalName));
		// "髙" gets a warning icon, and tapping the icon shows the same text that send() refuses
		// with.
		assertTrue(shown(activity, 2, R.id.warning));
		assertEquals(false, shown(activity, 0, R.id.warning));
		row(activity, 2).findViewById(R.id.warning).performClick();
		assertEquals("Heartが表示できない文字が含まれています",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void targetPickedInTargetActivityShowsInTheStatus() throws Exception {
		new TNMisc.DBOpenHelper(context).addTargetToDB("Abe", "0801");
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menuTarget);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		TargetActivity targets = Robolectric.buildActivity(TargetActivity.class, started.intent).setup().get();
		targets.findViewById(R.id.targetBackButton).performClick();
		// receiveResult feeds TargetActivity's result back into onActivityResult, which saves the
		// pick and redraws the status.
		shadowOf(activity).receiveResult(started.intent, shadowOf(targets).getResultCode(), shadowOf(targets).getResultIntent());
		assertTrue(status(activity).startsWith("Abe　0801\n"));
	}

	@Test
	public void sentMarksAreKeptInTheFileUntilCleared() throws Exception {
		setTarget("Abe", "0801", new HashSet<String>());
		MainActivity activity = start();
		ItemAdapter adapter = (ItemAdapter)list(activity).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.addSended(prefs(), "0801", adapter.getItem(i).phoneNumber);
		}
		forgetCachedPreferences();
		activity = start();
		for (int i = 0; i < 3; i++) {
			assertTrue(shown(activity, i, R.id.sended));
		}
		// Three marks give 97, and with no marks the room is 100, so maxTransCount is 100 here.
		assertTrue(status(activity).endsWith("送信可能 97件"));

		shadowOf(activity).clickMenuItem(R.id.menuClearSended);
		// Confirming clears the marks for 0801 in the file; the following restart then shows no
		// marks and the full room.
		press(DialogInterface.BUTTON_POSITIVE);
		forgetCachedPreferences();
		activity = start();
		assertEquals(false, shown(activity, 0, R.id.sended));
		assertTrue(status(activity).endsWith("送信可能 100件"));
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void select(MainActivity activity, int... positions) {
		for (int position : positions) {
			list(activity).performItemClick(null, position, 0);
		}
	}

	/**
	 * 送信 from the menu, then the authentication screen answered with OK and the number.
	 */
	private static void send(MainActivity activity, String authNumber) {
		shadowOf(activity).clickMenuItem(R.id.menuSend);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup().get();
		((EditText)auth.findViewById(R.id.authNumberEdit)).setText(authNumber);
		auth.findViewById(R.id.authOKButton).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	private List<LogAdapter.Info> log() {
		return new TNMisc.DBOpenHelper(context).logFromDB();
	}

	@Test
	public void sendsEachSelectedEntryEncryptedAndLogsIt() throws Exception {
		new TNMisc.DBOpenHelper(context).addTargetToDB("Abe", "0801");
		setTarget("Abe", "0801", new HashSet<String>());
		MainActivity activity = start();
		select(activity, 0, 1);
		send(activity, "1234");

		SmsManager sms = SmsManager.getDefault();
		assertEquals("0801", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		Cipher cipher = Cipher.getInstance("RC4");
		// The key is the four ASCII digits entered on the auth screen, and the SMS text is Base64
		// (NO_WRAP) of the RC4 output.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("1234".getBytes("ASCII"), "RC4"));
		byte[] payload = Base64.decode(shadowOf(sms).getLastSentTextMessageParams().getText(), Base64.NO_WRAP);
		// Rows 0 and 1 were selected, and the last message sent is row 1's. Its plaintext lines
		// are "PB", the name, its katakana reading, the digits-only number and "00".
		assertEquals("PB\n山田太郎\nヤマダタロウ\n09011112222\n00\n", new String(cipher.doFinal(payload), "UTF-8"));
		assertEquals("2件送信しました（重複 0件）", latestMessage());
		assertTrue(shown(activity, 0, R.id.sended) && shown(activity, 1, R.id.sended));
		assertEquals(false, shown(activity, 2, R.id.sended));
		// Two sends take the room from 100 to 98, and the selection is cleared.
		assertTrue(status(activity).endsWith("選択 0件　送信可能 98件"));

		shadowOf(activity).clickMenuItem(R.id.menuLog);
		ListAdapter logList = ((ListView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
		assertEquals(2, logList.getCount());
		for (int i = 0; i < 2; i++) {
			View row = logList.getView(i, null, null);
			assertEquals("成功", text(row, R.id.logFailure));
			assertEquals("0801", text(row, R.id.logTarget));
		}
	}

	@Test
	public void oneNumberIsSentOnceAndCountedAsDuplicate() throws Exception {
		// A second contact shares 山田太郎's number. Selecting row 1 then yields one message and one
		// counted duplicate, and only one log row.
		ContactsProviderStub.insert(context.getContentResolver(), "山田花子", "やまだはなこ", "090-1111-2222");
		new TNMisc.DBOpenHelper(context).addTargetToDB("Abe", "0801");
		setTarget("Abe", "0801", new HashSet<String>());
		MainActivity activity = start();
		select(activity, 1);
		send(activity, "1234");
		assertEquals("1件送信しました（重複 1件）", latestMessage());
		assertEquals(1, log().size());
	}

	@Test
	public void refusalsAndAuthCancelSendNothing() throws Exception {
		// The shadow keeps the last message of earlier tests.
		Object lastSent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		MainActivity activity = start();
		// Drains the TargetActivity launch made by onCreate, so the later null check sees only
		// launches from send().
		shadowOf(activity).getNextStartedActivityForResult();
		select(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.menuSend);
		assertEquals(context.getString(R.string.select_target), latestMessage());

		new TNMisc.DBOpenHelper(context).addTargetToDB("Abe", "0801");
		Set<String> sended = new HashSet<String>();
		for (int i = 0; i < ItemAdapter.maxTransCount - 2; i++) {
			sended.add("s" + i);
		}
		setTarget("Abe", "0801", sended);
		activity = start();
		shadowOf(activity).clickMenuItem(R.id.menuSend);
		assertEquals("送信する項目を選択してください", latestMessage());
		select(activity, 0, 1, 2);
		shadowOf(activity).clickMenuItem(R.id.menuSend);
		assertEquals("この送信先に送信できるのはあと2件です", latestMessage());
		// Tapping rows 0 and 1 again deselects them and leaves only row 2 (髙橋健), so the name check
		// now fails and no AuthActivity starts.
		select(activity, 0, 1);
		shadowOf(activity).clickMenuItem(R.id.menuSend);
		assertEquals("Heartが表示できない文字が含まれています", latestMessage());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Row 2 off and row 0 on leave one showable row, so AuthActivity starts. A cancelled
		// result must then send and log nothing.
		select(activity, 2, 0);
		shadowOf(activity).clickMenuItem(R.id.menuSend);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertSame(lastSent, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals(0, log().size());
	}

	@Test
	public void vCardOpenedWithTheAppAddsNewTargets() throws Exception {
		TNMisc.DBOpenHelper db = new TNMisc.DBOpenHelper(context);
		// Abe/0801 is already stored, so only Ueda is new. The loop waits up to about five seconds
		// for the background insert to post openTargets.
		db.addTargetToDB("Abe", "0801");
		File file = File.createTempFile("targets", ".vcf");
		file.deleteOnExit();
		Files.write(file.toPath(), "BEGIN:VCARD\nN:Abe\nTEL:0801\nEND:VCARD\nBEGIN:VCARD\nN:Ueda\nTEL:090-5555\nEND:VCARD\n"
				.getBytes(StandardCharsets.UTF_8));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/x-vcard");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		for (int tries = 0; tries < 500 && shadowOf(activity).peekNextStartedActivity() == null; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(TargetActivity.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
		List<TargetAdapter.Info> targets = db.targetsFromDB();
		assertEquals(2, targets.size());
		assertEquals("Ueda", targets.get(1).name);
		// "090-5555" is stored without its hyphen.
		assertEquals("0905555", targets.get(1).phoneNumber);
	}
}
