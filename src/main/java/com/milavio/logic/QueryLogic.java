package com.milavio.logic;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class QueryLogic {

    private static QueryLogic instance = null;

    public static QueryLogic getInstance() {
        if (instance == null) {
            instance = new QueryLogic();
        }
        return instance;
    }

    /**
     * Every data row of every contact, by contact: column 0 is the contact id, then the row's
     * mime type, its value and the contact's display name. A contact spans as many rows as it
     * has data.
     */
    public Cursor getAllContactsMapCursor(Context context) {
        String[] projection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DISPLAY_NAME
        };
        return context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, null, null,
                ContactsContract.Data.CONTACT_ID);
    }
}
