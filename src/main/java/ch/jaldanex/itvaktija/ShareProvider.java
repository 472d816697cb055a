/*
 * Exposes the app icon as a PNG through a content provider: every URI, whatever its path, reports
 * image/png and opens the same drawable, while query, insert, delete and update do nothing and
 * report no rows.
 */
package ch.jaldanex.itvaktija;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

/** Serves the app's icon, content://ch.jaldanex.itvaktija.share/icon.png, that shareApp hands on. */
public class ShareProvider extends ContentProvider {
    public boolean onCreate() {
        return true;
    }

    public String getType(Uri uri) {
        return "image/png";
    }

    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        // The URI and mode are ignored, so any path or write mode gets the same read descriptor;
        // openRawResourceFd only works for a resource stored uncompressed in the package.
        return getContext().getResources().openRawResourceFd(R.drawable.app_icon);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
