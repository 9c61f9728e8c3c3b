/*
 * Unit checks of TNMisc's text helpers, vCard reading and the capped send log, each given exact
 * inputs and the expected output.
 */
package jp.oblerio.YM.Heart;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TNMiscTest {

	@Test
	public void toKatakanaConvertsHiraganaAndDropsTheRest() {
		assertEquals("チヂミ", TNMisc.toKatakana("ちぢみ"));
		assertEquals("アイ", TNMisc.toKatakana("あいABC"));
		// Hiragana, including voiced "ぢ", maps to katakana; Latin letters and half-width katakana
		// are dropped.
		assertEquals("アイ", TNMisc.toKatakana("ｱｲ"));
	}

	@Test
	public void subStringUTF8StopsAtTheByteLimit() {
		// "あいう" is 9 UTF-8 bytes. Taking "う" would reach 9 > 7, so "あい" (6 bytes) is kept; "aあい"
		// stops at 1+3 = 4 bytes because "い" would make 7 > 6.
		assertEquals("あい", TNMisc.subStringUTF8("あいう", 7));
		assertEquals("aあ", TNMisc.subStringUTF8("aあい", 6));
	}

	@Test
	public void makeTimeTextWritesMinutesAndSeconds() {
		assertEquals("2分5秒", TNMisc.makeTimeText(125));
		// Zero parts are left out: 60 seconds gives only "1分", and 0 gives an empty string.
		assertEquals("1分", TNMisc.makeTimeText(60));
		assertEquals("", TNMisc.makeTimeText(0));
	}

	@Test
	public void readDestinationFromVCardGivesARowPerPhone() throws Exception {
		File file = File.createTempFile("targets", ".vcf");
		file.deleteOnExit();
		Files.write(file.toPath(), ("BEGIN:VCARD\nN:Yamamoto Taro\nTEL;TYPE=CELL:+81 (90) 1234-5678\nTEL:03-1111-2222\nEND:VCARD\n"
				+ "BEGIN:VCARD\nN:NoPhone\nEND:VCARD\n" + "BEGIN:VCARD\nN:\nTEL:0900\nEND:VCARD\n").getBytes(StandardCharsets.UTF_8));
		List<String[]> rows = TNMisc.readDestinationFromVCard(Uri.fromFile(file));
		// One row per TEL line. A card without TEL gives no row, an empty N gives "", the name is
		// cut to six characters, and spaces, hyphens and parentheses are removed while "+" is
		// kept.
		assertEquals(3, rows.size());
		assertEquals("Yamamo", rows.get(0)[0]);
		assertEquals("+819012345678", rows.get(0)[1]);
		assertEquals("0311112222", rows.get(1)[1]);
		assertEquals("", rows.get(2)[0]);
		assertEquals("0900", rows.get(2)[1]);
	}

	@Test
	public void addLogToDBKeepsLogMaxRows() {
		TNMisc.DBOpenHelper db = new TNMisc.DBOpenHelper(RuntimeEnvironment.getApplication());
		List<LogAdapter.Info> old = new ArrayList<LogAdapter.Info>();
		for (int i = 0; i < TNMisc.DBOpenHelper.LOG_MAX; i++) {
			old.add(new LogAdapter.Info(true, -1, "2026/01/01 00:00:00", "0900", "n" + i));
		}
		db.addLogListToDB(old, null, null);
		db.addLogToDB("2026/12/14 10:00:00", "0900", "new", false, 0);
		List<LogAdapter.Info> log = db.logFromDB();
		assertEquals(TNMisc.DBOpenHelper.LOG_MAX, log.size());
		// At LOG_MAX rows, one more entry drops the oldest ("n0") and keeps the size, with
		// logFromDB listing oldest first.
		assertEquals("n1", log.get(0).phoneNumber);
		assertEquals("new", log.get(log.size() - 1).phoneNumber);
	}
}
