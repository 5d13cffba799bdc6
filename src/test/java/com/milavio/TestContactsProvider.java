/*
 * Holds raw contact rows and data rows as column-to-value maps and answers each query with a
 * MatrixCursor built from them. The first path segment picks the table: raw_contacts, or data for
 * anything else. Every row of that table comes back in insertion order whatever the selection,
 * arguments or sort order, with null for any requested column the row lacks. Tests fill the rows
 * through addContact and setVersion, and every write through the provider throws.
 */
package com.milavio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's contacts, which Robolectric lacks: raw contacts and data rows, each answered with
 * the columns a query asks for. Register it with Robolectric.setupContentProvider under
 * ContactsContract.AUTHORITY.
 */
public class TestContactsProvider extends ContentProvider {

    private final List<Map<String, Object>> rawContacts = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();

    /** A contact with one raw contact at the given version, a phone and an email. */
    public void addContact(long contactId, String name, int version, String phone, String email) {
        rawContacts.add(row(ContactsContract.RawContacts.CONTACT_ID, contactId, ContactsContract.RawContacts.VERSION, version));
        // Each addContact adds two data rows, one per mimetype, both carrying the display name, so
        // a data query returns two rows per contact.
        data.add(row(ContactsContract.Data.CONTACT_ID, contactId, ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE,
                ContactsContract.Data.DATA1, phone, ContactsContract.Data.DISPLAY_NAME, name));
        data.add(row(ContactsContract.Data.CONTACT_ID, contactId, ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE,
                ContactsContract.Data.DATA1, email, ContactsContract.Data.DISPLAY_NAME, name));
    }

    /** Edits the contact's first raw contact, which raises its version. */
    public void setVersion(long contactId, int version) {
        for (Map<String, Object> rawContact : rawContacts) {
            // The stored id was boxed from a long, as contactId is here, so Long.equals matches;
            // when no contact matches, every row stays unchanged.
            if (rawContact.get(ContactsContract.RawContacts.CONTACT_ID).equals(contactId)) {
                rawContact.put(ContactsContract.RawContacts.VERSION, version);
                return;
            }
        }
    }

    private static Map<String, Object> row(Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        // Arguments come in column and value pairs; an odd count fails at i + 1 with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> table = uri.getPathSegments().get(0).equals("raw_contacts") ? rawContacts : data;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : table) {
            Object[] values = new Object[projection.length];
            // For example, a projection of {CONTACT_ID, VERSION} on raw_contacts after
            // addContact(7, name, 3, phone, email) yields the row {7, 3}.
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
