/*
 * Exposes the download-record table through a content provider, so other components read and write
 * rows by URI instead of opening the database. A static matcher accepts only the authority
 * downloadjd with the path downloadjd. For that URI, query, insert, update and delete open the
 * database through the helper made in onCreate and pass their arguments straight to the matching
 * SQLiteDatabase call. Any other URI gets null from query and insert and 0 from update and delete.
 */
package com.lemon.publish;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DownloadProvider extends ContentProvider{
        private SQLiteOpenHelper dbHelper;

        private static final int ALL_ROWS_CODE = 10;

        private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        /**
         * Both are public and can be reassigned, but the matcher reads them once in the static
         * block; a later change to TABLE_NAME would move the database calls to another table
         * without changing which URIs match.
         */
        public static String AUTHORITY = "downloadjd";
        public static String TABLE_NAME = "downloadjd";

        static
        {
                // The path is exact, with no '#' or '*' pattern, so a URI with a row id appended,
                // such as the one insert returns, does not match here.
                uriMatcher.addURI(AUTHORITY, TABLE_NAME, ALL_ROWS_CODE);
        }

        @Override
        public int delete(Uri uri, String where, String[] selectionArgs)
        {
                // The database is opened before matching, so even an unmatched URI creates the
                // database file and table on first use.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                switch (uriMatcher.match(uri)){
                        case ALL_ROWS_CODE:
                                // The count of deleted rows.
                                return db.delete(TABLE_NAME, where, selectionArgs);

                        default:
                        break;
                }

                // Nothing is deleted for an unmatched URI.
                return 0;
        }

        @Override
        public String getType(Uri uri) {
                // No MIME type is reported for any URI.
                return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                switch (uriMatcher.match(uri)){
                        // SQLiteDatabase.insert returns -1 when the insert fails, and that -1 is
                        // appended to the URI instead of a null result.
                        case ALL_ROWS_CODE:
                                // "_id" is the null-column hack, which lets an empty ContentValues
                                // still insert a row. The new row's URI ends with its id.
                                return ContentUris.withAppendedId(uri, db.insert(TABLE_NAME, "_id", values));

                        default:
                        break;
                }

                return null;
        }

        @Override
        public boolean onCreate() {
                // The helper opens nothing yet; the database is first opened by the get...Database
                // call in whichever method runs first.
                dbHelper = new DownloadDbHelper(getContext());
                return false;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                switch (uriMatcher.match(uri)){
                        case ALL_ROWS_CODE:
                                // No grouping or having clause is applied; a null projection
                                // returns all four columns, and the caller owns the cursor and
                                // must close it.
                                return db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);

                        default:
                                return null;
                }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection,
                        String[] selectionArgs)
        {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                switch (uriMatcher.match(uri)){
                        case ALL_ROWS_CODE:
                                // The count of affected rows.
                                return db.update(TABLE_NAME, values, selection, selectionArgs);

                        default:
                        break;
                }

                return 0;
        }

}
