/*
 * Drives the contact-list bridge call end to end under Robolectric. A fake contacts provider
 * serves nine Phone rows, the test asks for pages of contacts, and each answer is decoded from the
 * javascript: URL that the app loads into the WebView. The answers depend on the granted
 * permissions and on the device's own number being left out. Because TaskRunner has a single
 * thread, a test can park a latch task on it to control when the app's contact read runs.
 */
package net.brabevel.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.brabevel.callmanager.contacts.ContactIndex;
import net.brabevel.common.util.PhoneNumbers;
import net.brabevel.lib.util.TaskRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies a fresh application, and so fresh permissions and telephony state, for each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The device's contacts: Phone rows as the contacts provider gives them. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order, and the position plus one becomes the contact id.
         */
        final List<Object[]> rows = new ArrayList<>();

        void add(String name, String number) {
            // Column order must match the cursor built in query: id, number, display name, then a
            // type that is always TYPE_MOBILE.
            rows.add(new Object[]{rows.size() + 1, number, name, Phone.TYPE_MOBILE});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and sort order are ignored, so any filtering or ordering the
            // tests observe comes from the app.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE});
            for (Object[] row : rows)
                cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Page page;

    @Before
    public void deviceContacts() {
        // Registering under the contacts authority routes the app's ContactsContract queries to
        // this fake.
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        provider.add("김철수", "010-5555-6666");
        provider.add("bob", "01033334444");
        provider.add("@home", "0212345678");
        provider.add("Barbara", "010-7777-1111");
        // This number equals the own number set below, written in national form, so this is the
        // row the list must leave out.
        provider.add("나", "010-9999-8888");
        provider.add("1st Shop", "0311112222");
        // A row without a number. The total_count of 7 in the tests is the nine rows less this one
        // and 나.
        provider.add("NoNumber", null);
        provider.add("가영", "010-2222-3333");
        provider.add("Alice", "010-1111-2222");
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The own number is given in international form, while the 나 row holds the national
        // "010-9999-8888".
        shadowOf(telephony).setLine1Number("+821099998888");
        shadowOf(telephony).setSimCountryIso("kr");
    }

    /**
     * Destroys the page of the current test, so its activity does not outlive the test.
     */
    @After
    public void close() {
        if (page != null)
            page.controller.destroy();
        ContactIndex.clear();  // a reader that outlived its activity leaves the static index filled
    }

    /**
     * Reads the last loaded URL, so drain must first have run the UI-thread loadUrl that answers
     * this request.
     */
    private JSONObject contacts(int pageNo, int rows, String query) throws Exception {
        page.bridge.getContacts(pageNo, rows, query);
        page.drain();
        String url = page.lastUrl();
        String prefix = "javascript:sendContacts(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
        // The call's argument is a JavaScript string literal whose value is JSON text. The
        // tokenizer turns it into a String, which is then parsed again as an object.
        String json = (String) new JSONTokener(url.substring(prefix.length(), url.length() - 1)).nextValue();
        return new JSONObject(json);
    }

    /**
     * Joins one page's names in answer order. contact_count must equal the rows on that page,
     * while total_count counts every match.
     */
    private static String names(JSONObject answer) throws Exception {
        JSONArray data = answer.getJSONArray("data");
        assertEquals(data.length(), answer.getInt("contact_count"));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < data.length(); i++)
            names.append(i == 0 ? "" : ",").append(data.getJSONObject(i).getString("name"));
        return names.toString();
    }

    @Test
    public void pagedListIsGroupedSortedAndLeavesOutOwnNumber() throws Exception {
        // With only READ_PHONE_STATE, the answer is an empty page with total_count 0.
        page = Page.start(Manifest.permission.READ_PHONE_STATE);
        page.drain();
        JSONObject denied = contacts(0, 10, "");
        assertEquals("", names(denied));
        assertEquals(0, denied.getInt("total_count"));
        page.controller.destroy();

        CountDownLatch reading = new CountDownLatch(1);
        // Occupies the only TaskRunner thread, so the contact read queued by the next activity
        // waits until countDown.
        TaskRunner.execute(() -> await(reading));
        page = Page.start(Manifest.permission.READ_CONTACTS);
        page.bridge.getContacts(0, 4, "");  // the page asks before the contacts are read
        reading.countDown();
        page.drain();
        // The query "undefined" gives the same full list as an empty query.
        JSONObject first = contacts(0, 4, "undefined");
        // Page 0 of size 4 holds the Latin names regardless of case, then the name that starts
        // with a digit.
        assertEquals("Alice,Barbara,bob,1st Shop", names(first));
        assertEquals(7, first.getInt("total_count"));
        // The number comes back with its dashes removed: "010-1111-2222" becomes "01011112222".
        assertEquals("01011112222", first.getJSONArray("data").getJSONObject(0).getString("mobi_phone"));

        JSONObject second = contacts(1, 4, "");
        // Page 1 holds the remaining three: the name that starts with a symbol, then the Korean
        // names.
        assertEquals("@home,가영,김철수", names(second));
        assertEquals("01055556666", second.getJSONArray("data").getJSONObject(2).getString("mobi_phone"));

        // Page 5 lies past the end: it is empty but still reports the full total.
        JSONObject past = contacts(5, 4, "");
        assertEquals("", names(past));
        assertEquals(7, past.getInt("total_count"));
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void closingWhileContactsAreReadKeepsTheReaderAlive() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        // The one-element array lets the lambda hand the pool thread back for the later check.
        Thread[] reader = new Thread[1];
        TaskRunner.execute(() -> {
            reader[0] = Thread.currentThread();
            await(reading);
        });
        Page closed = Page.start(Manifest.permission.READ_CONTACTS);
        closed.controller.destroy();
        reading.countDown();
        closed.drain();
        // An exception that escapes a task ends the executor's worker thread, which the executor
        // then replaces. If this thread is still alive after waiting 500 ms, the read finished
        // without throwing after its activity was destroyed.
        reader[0].join(500);
        assertTrue(reader[0].isAlive());
    }

    @Test
    public void searchMatchesEitherCaseKoreanAndPages() throws Exception {
        // Both permissions are granted here, so the own-number row is left out just as in the
        // paged test.
        page = Page.start(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        page.drain();

        // Matching ignores case: "b" finds both Barbara and bob.
        JSONObject b = contacts(0, 10, "b");
        assertEquals("Barbara,bob", names(b));
        assertEquals(2, b.getInt("total_count"));
        // Page 1 with size 1 gives the second match alone.
        assertEquals("bob", names(contacts(1, 1, "b")));

        // The upper-case "LI" matches inside "Alice".
        assertEquals("Alice", names(contacts(0, 10, "LI")));
        assertEquals("김철수", names(contacts(0, 10, "김")));

        JSONObject none = contacts(0, 10, "zzz");
        assertEquals("", names(none));
        assertEquals(0, none.getInt("total_count"));
    }

    @Test
    public void indexLettersAndLocalNumbers() {
        // A Korean name is indexed by its initial consonant, a Latin name by its first letter as
        // written, and an empty name falls under "#".
        assertEquals("ㄱ", ContactIndex.indexLetterOf("김철수"));
        assertEquals("b", ContactIndex.indexLetterOf("bob"));
        assertEquals("#", ContactIndex.indexLetterOf(""));
        assertEquals("010-9999-8888", PhoneNumbers.toLocalNumber("+821099998888", "KR"));
        // An empty number can't be parsed, so it comes back unchanged.
        assertEquals("", PhoneNumbers.toLocalNumber("", "KR"));
    }
}
