/*
 * Unit tests for the AppUtils helpers, run under Robolectric. They cover password hashing, the
 * database key built from the login email, the quota read back from a hash, yyyymmdd date ints,
 * elapsed-time text, SMS credit counting and role checks. Several tests write the static fields
 * keySource and loggedInAs, so setUp saves both and tearDown puts them back; otherwise a value set
 * in one test would carry into the next test in the same JVM. Most checks pin exact outputs, so
 * any change to hashing, date format or segment sizes makes them fail.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;


@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * The values of AppUtils' static fields when the test starts. They are put back after every
     * test because several tests overwrite them.
     */
    private String savedKeySource;
    private String savedRole;

    @Before
    public void setUp() {
        savedKeySource = AppUtils.keySource;
        savedRole = AppUtils.loggedInAs;
    }

    @After
    public void tearDown() {
        AppUtils.keySource = savedKeySource;
        AppUtils.loggedInAs = savedRole;
    }

    @Test
    public void passwordIsStoredAndComparedAsLowerCaseSha256Hex() {
        String hash = AppUtils.sha256Hex("password");
        // The digest is compared as an exact lowercase hex literal. The next two checks show that
        // the same input always gives the same digest and that a change of case in the password
        // changes it, unlike the email key below.
        assertEquals("5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8", hash);
        assertEquals(hash, AppUtils.sha256Hex("password"));
        assertNotEquals(hash, AppUtils.sha256Hex("Password"));
    }

    @Test
    public void databaseKeyIs64HexBytesDerivedFromTheEmailIgnoringCase() {
        AppUtils.keySource = "doctor@clinic.example";
        byte[] key = AppUtils.buildSecretBytes();
        // The key is 64 bytes, and each byte is an ASCII lowercase hex digit. So the key is a hex
        // string held as bytes, not raw digest bytes.
        assertEquals(64, key.length);
        for (byte b : key) {
            assertTrue("hex digit expected", (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f'));
        }
        // The same email, typed in another case, opens the same database.
        AppUtils.keySource = "Doctor@Clinic.Example";
        assertArrayEquals(key, AppUtils.buildSecretBytes());
        // The settings key derivation gives the same bytes for the same input.
        assertArrayEquals(key, AppUtils.buildKeyBytesFromInput("doctor@clinic.example"));
        // A different email must give a different key.
        AppUtils.keySource = "other@clinic.example";
        assertFalse(java.util.Arrays.equals(key, AppUtils.buildSecretBytes()));
    }

    @Test
    public void noDatabaseKeyWithoutAUsableEmail() {
        // An empty email, or one without '@', gives no key at all (null). A null input to the
        // settings derivation gives null too.
        AppUtils.keySource = "";
        assertNull(AppUtils.buildSecretBytes());
        AppUtils.keySource = "no-at-sign";
        assertNull(AppUtils.buildSecretBytes());
        assertNull(AppUtils.buildKeyBytesFromInput(null));
    }

    @Test
    public void quotaIsTheStepOfFiveWhoseHashMatches() {
        // Only the hash of a step of five up to 100 maps back. The hash of 50 gives 50, and the
        // uppercased hash of 100 still gives 100, so case is ignored. 7 is not a step of five and
        // 105 lies past the last step, so both give 0, as do junk, empty and null input.
        assertEquals(50, AppUtils.quotaFromHash(AppUtils.sha256Hex("50")));
        assertEquals(100, AppUtils.quotaFromHash(AppUtils.sha256Hex("100").toUpperCase()));
        assertEquals(0, AppUtils.quotaFromHash(AppUtils.sha256Hex("7")));
        assertEquals(0, AppUtils.quotaFromHash(AppUtils.sha256Hex("105")));
        assertEquals(0, AppUtils.quotaFromHash("not a hash"));
        assertEquals(0, AppUtils.quotaFromHash(""));
        assertEquals(0, AppUtils.quotaFromHash(null));
    }

    @Test
    public void dateIntIsYyyyMmDdBothWays() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds. The 17:45 time then
        // checks that dateToInt drops the time: year 2024, month index 1 written as 02, and day 29
        // give 20240229.
        calendar.clear();
        calendar.set(2024, Calendar.FEBRUARY, 29, 17, 45);
        assertEquals(20240229, AppUtils.dateToInt(calendar.getTime()));

        Date parsed = AppUtils.intToDate(20240229);
        Calendar back = Calendar.getInstance();
        back.setTime(parsed);
        assertEquals(2024, back.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, back.get(Calendar.MONTH));
        assertEquals(29, back.get(Calendar.DAY_OF_MONTH));
        // The parsed int comes back as midnight of that day.
        assertEquals(0, back.get(Calendar.HOUR_OF_DAY));

        assertEquals("29-Feb-2024", AppUtils.formatIntDate(20240229));
    }

    @Test
    public void elapsedTimeIsTodayOrDaysAgo() {
        Calendar calendar = Calendar.getInstance();
        // The current time reads Today, and the same time one calendar day earlier reads 1 Day
        // ago.
        assertEquals("Today", AppUtils.getElapsedTimeSince(calendar.getTime()));
        calendar.add(Calendar.DATE, -1);
        assertEquals("1 Day ago", AppUtils.getElapsedTimeSince(calendar.getTime()));
    }

    @Test
    public void smsCreditsFollowSegmentSizes() {
        // Empty text costs no credit. 160 ASCII characters fit one message, and the 161st starts a
        // second one.
        assertEquals(0, AppUtils.countSmsSegments(""));
        assertEquals(1, AppUtils.countSmsSegments(repeat('a', 160)));
        assertEquals(2, AppUtils.countSmsSegments(repeat('a', 161)));
        // Text outside ASCII goes as UCS-2: 70 characters per single message.
        assertEquals(1, AppUtils.countSmsSegments(repeat('\u0905', 70)));
        assertEquals(2, AppUtils.countSmsSegments(repeat('\u0905', 71)));
        // One such character sends the whole text as UCS-2: 160 characters need 3 credits.
        assertEquals(3, AppUtils.countSmsSegments(repeat('a', 159) + "\u20b9"));
    }

    @Test
    public void roleChecksFollowTheStoredRole() {
        // The role is held as the enum constant's name. An empty string matches neither role.
        AppUtils.loggedInAs = AppUtils.UserRole.RECEPTIONIST.name();
        assertTrue(AppUtils.isReceptionist());
        assertFalse(AppUtils.isDoctor());
        AppUtils.loggedInAs = "";
        assertFalse(AppUtils.isReceptionist());
        assertFalse(AppUtils.isDoctor());
    }

    /**
     * Builds a string of count copies of c; a count of 0 gives the empty string.
     */
    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(c);
        return sb.toString();
    }
}
