/*
 * Builds and serves an in-memory index of the device's phone contacts, grouped by a one-character
 * key taken from each display name. loadContacts queries the contacts provider, fills temporary
 * maps through addContact and indexLetterOf, then copies them into the shared static index and the
 * number-to-key map. getSortedLetters orders the group keys for display. getIndexExcludingSelf
 * removes the device's own number from its group and hands out the live index. All state is static
 * and shared, and clear empties it until loadContacts runs again.
 */
package net.brabevel.callmanager.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.brabevel.lib.util.ResultCallback.DoneCallback;
import net.brabevel.common.util.PhoneNumbers;
import net.brabevel.common.CharUtils;
import net.brabevel.callmanager.App;
import net.brabevel.callmanager.contacts.model.ContactEntry;

public class ContactIndex {

    private static boolean loaded = false;

    // 核心数据结构：TreeMap 自动按 key (字母) 排序，内部 ConcurrentHashMap 线程安全
    private static TreeMap<String, ConcurrentHashMap<String, ContactEntry>> index = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            // Plain String order by UTF-16 code, so keys sort as "#", "1", "B", "a".
            return lhs.compareTo(rhs);
        }
    });

    // 反向索引：电话号码 -> 所属的字母分组
    private static ConcurrentHashMap<String, String> numberToLetter = new ConcurrentHashMap<>();

    // 联系人列表缓存
    private static List<ContactEntry> contacts = new ArrayList<>();

    // 联系人映射缓存
    private static ConcurrentHashMap<String, ContactEntry> contactsByNumber = new ConcurrentHashMap<>();

    /**
     * Uses the first character, mapped through CharUtils.toIndexChar when CharUtils.isConvertible
     * accepts it. An empty name makes charAt throw StringIndexOutOfBoundsException, which is
     * caught here, so it gets "#". A null name throws NullPointerException, which is not caught
     * here.
     */
    public static String indexLetterOf(String name) {
        try {
            char ch = name.charAt(0);
            return String.valueOf(CharUtils.isConvertible(ch) ? CharUtils.toIndexChar(ch) : ch);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return "#";
        }
    }

    /**
     * Builds a new list of the group keys, bucketed by the CharUtils class of their first
     * character: upper-case, lower-case, digits, symbols, then the rest. Each bucket keeps the
     * TreeMap's ascending order, so keys "1", "B", "a" come out as "B", "a", "1".
     */
    public static List<String> getSortedLetters() {
        List<String> _A_Z = new ArrayList<>();
        List<String> _a_z = new ArrayList<>();
        List<String> _0_9 = new ArrayList<>();
        List<String> symbols = new ArrayList<>();
        List<String> otherChars = new ArrayList<>();
        for (String n : index.keySet()) {
            char c = n.charAt(0);
            if (CharUtils.isUpperCaseLetter(c)) {
                _A_Z.add(n);
                continue;
            }
            if (CharUtils.isLowerCaseLetter(c)){
                _a_z.add(n);
                continue;
            }
            if (CharUtils.isDigit(c)){
                _0_9.add(n);
                continue;
            }
            if (CharUtils.isSymbol(c)) {
                symbols.add(n);
                continue;
            }
            otherChars.add(n);
        }
        if (!_a_z.isEmpty())
            _A_Z.addAll(_a_z);
        if (!_0_9.isEmpty())
            _A_Z.addAll(_0_9);
        if (!symbols.isEmpty())
            _A_Z.addAll(symbols);
        if (!otherChars.isEmpty())
            _A_Z.addAll(otherChars);

        return _A_Z;
    }


    /**
     * Synchronized on the class so two loads never interleave their swaps. If the provider query
     * throws SecurityException, the previous index is kept and the callback still runs. Any other
     * exception thrown by the query itself escapes and skips the callback.
     */
    public static synchronized void loadContacts(Context context, DoneCallback callback) {
        /**
         * 创建一个临时索引结构，用于临时存储索引列表
         * 读取结束后用这个临时索引赋值给实际索引列表，同时清理这个临时索引列表
         */
        TreeMap<String, ConcurrentHashMap<String, ContactEntry>> _index = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        // 反向索引: 电话 -> 字母，用于快速删除
        ConcurrentHashMap<String, String> _numberToLetter = new ConcurrentHashMap<>();

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.TYPE};
        Cursor cursor = null;
        try {
            // Rows arrive sorted by name. When one number appears under names with different keys,
            // the later name wins in numberToLetter and the earlier entry stays in its own group.
            cursor = context.getContentResolver().query(uri, projection,
                    null,
                    null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {

                        // Each row has its own try, so an unreadable row is skipped and the loop
                        // goes on.
                        try {
                            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                            String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (name != null) name = name.trim();
                            // Rows without a number are dropped. Every other type is stored with
                            // its hyphens removed, so "555-0100" is keyed as "5550100".
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                    phoneNumber = phoneNumber.replaceAll("-", "");
                                    addContact(_index, _numberToLetter, new ContactEntry(name, phoneNumber));
                                } else {
                                    phoneNumber = phoneNumber.replaceAll("-", "");
                                    addContact(_index, _numberToLetter,new ContactEntry(name, phoneNumber));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                // 读取结束后用这个临时索引替换实际索引列表，同时清理这个临时索引列表
                index.clear();
                index.putAll(_index);
                numberToLetter.clear();
                numberToLetter.putAll(_numberToLetter);
                // putAll shared the inner group maps by reference, so clearing the temporaries
                // leaves the live index intact.
                _index.clear();
                _numberToLetter.clear();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (callback != null)
            callback.onDone();
    }

    // 对联系人列表按名字排序
    public static void sortByName(List<ContactEntry> entries) {
        // Sorts in place with case-sensitive compareTo, so "Zoe" comes before "adam". Null or
        // empty names compare as "" and go first.
        Collections.sort(entries, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry lhs, ContactEntry rhs) {
                String left = TextUtils.isEmpty(lhs.name) ? "" : lhs.name;
                String right = TextUtils.isEmpty(rhs.name) ? "" : rhs.name;
                return left.compareTo(right);
            }
        });
    }

    // 按首字母分组加入索引，并记录号码所属的分组
    private static void addContact(TreeMap<String, ConcurrentHashMap<String, ContactEntry>> _index, ConcurrentHashMap<String, String> _numberToLetter, ContactEntry entry) {
        try {
            // A null name makes indexLetterOf throw, and the outer catch skips the entry.
            String indexLetter = indexLetterOf(entry.name);
            if (!TextUtils.isEmpty(indexLetter)) {
                // Groups are created on first use. Within a group the number is the key, so a
                // repeated number replaces the earlier entry.
                if (!_index.containsKey(indexLetter)) {
                    _index.put(indexLetter, new ConcurrentHashMap<>());
                }
                _index.get(indexLetter).put(entry.number, entry);
                try {
                    _numberToLetter.put(entry.number, indexLetter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 从索引中移除本机号码对应的联系人后返回索引
    public static TreeMap<String, ConcurrentHashMap<String, ContactEntry>> getIndexExcludingSelf() {
        // A null own number becomes "" so the ConcurrentHashMap lookups below never get a null
        // key, which would throw NullPointerException.
        String e164Number = PhoneNumbers.getOwnNumber(App.getAppContext());
        if (e164Number == null) e164Number = "";
        String localNumber = PhoneNumbers.toLocalNumber(e164Number, PhoneNumbers.getCountryCode(App.getAppContext()));
        // Hyphens are stripped to match how loadContacts stored numbers.
        localNumber = localNumber.replaceAll("-", "");

        // The own number is looked up as returned first, then in local form, and its key picks the
        // one group to search.
        if (!numberToLetter.isEmpty()) {
            String letter = "";
            if (numberToLetter.containsKey(e164Number)) {
                letter = numberToLetter.get(e164Number);
            } else if (numberToLetter.containsKey(localNumber)) {
                letter = numberToLetter.get(localNumber);
            }
            if (letter != null && index.containsKey(letter)) {
                ConcurrentHashMap<String, ContactEntry> subList = index.get(letter);
                if (subList != null) {
                    // Removal edits the live index in place and leaves numberToLetter unchanged.
                    // The number stays gone until the next load, and a group left empty still
                    // appears in getSortedLetters.
                    if (subList.containsKey(e164Number))
                        subList.remove(e164Number);
                    else if (subList.containsKey(localNumber))
                        subList.remove(localNumber);
                }
            }
        }
        return index;
    }


    // 清理联系人缓存
    public static void clear() {
        // Leaves the index empty until loadContacts runs again.
        loaded = false;
        index.clear();
        numberToLetter.clear();
        contacts.clear();
    }

}
