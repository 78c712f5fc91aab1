/*
 * Singleton SQLite helper that caches section feeds in one table keyed by section_id; the
 * autoincrement _id records insertion order. NetworkHelper replaces a section's rows after each
 * fetch through saveContentList. getAllContentList reads the rows back in that order or reversed.
 * ContentItem is the immutable row value passed between the database, the network code and the
 * activities.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.utils.MFApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of each section's feed, kept in SQLite as the feed listed them.
 */
public class ContentTable extends SQLiteOpenHelper {
    private static final String TABLE = "content";
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static ContentTable contentTable;

    /**
     * Serializable so that item lists can travel as intent extras; all of its fields are final.
     */
    public static class ContentItem implements Serializable {
        private final String uri;
        private final int type;
        private final String title;
        private final String text;

        public ContentItem(String uri, int type, String title, String text) {
            this.uri = uri;
            this.type = type;
            this.title = title;
            this.text = text;
        }

        public String getUri() {
            return uri;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }
    }

    private ContentTable(Context context) {
        // Opens the database file content.db at schema version 1. onCreate builds the table the
        // first time it is opened.
        super(context, "content.db", null, 1);
    }

    public static synchronized ContentTable getInstance() {
        if (contentTable == null)
            contentTable = new ContentTable(MFApp.getContext());
        return contentTable;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER, "
                + "uri TEXT, type INTEGER, title TEXT, text TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The section's items in feed order, or newest first; null when the section has none.
     */
    public ArrayList<ContentItem> getAllContentList(long sectionId, boolean newestFirst) {
        ArrayList<ContentItem> list = new ArrayList<>();
        // The column indexes 0 to 3 used in the loop follow this projection's order, so the two
        // must change together.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"uri", "type", "title", "text"},
                "section_id = ?", new String[]{String.valueOf(sectionId)}, null, null,
                newestFirst ? "_id DESC" : "_id")) {
            while (cursor.moveToNext()) {
                list.add(new ContentItem(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        return list.isEmpty() ? null : list;
    }

    /**
     * Replaces the section's items with items.
     */
    public void saveContentList(long sectionId, List<ContentItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and all inserts share one transaction. If any step throws, endTransaction
        // runs without setTransactionSuccessful, so everything rolls back and the old rows remain.
        db.beginTransaction();
        try {
            // Deleting first means a shorter feed leaves no stale rows behind. An empty items list
            // clears the section.
            db.delete(TABLE, "section_id = ?", new String[]{String.valueOf(sectionId)});
            for (ContentItem item : items) {
                ContentValues values = new ContentValues();
                values.put("section_id", sectionId);
                values.put("uri", item.getUri());
                values.put("type", item.getType());
                values.put("title", item.getTitle());
                values.put("text", item.getText());
                // Rows are inserted in list order, so their increasing _id values record the feed
                // order.
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
