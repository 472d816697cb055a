/*
 * Serves the picked tree from real files, listing a folder's children for any query with only the
 * id and name columns and ignoring the projection.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the device's documents provider that serves a folder picked with ACTION_OPEN_DOCUMENT_TREE.
 * A document's id is the absolute path of a real file; only the calls that MainActivity reaches are served.
 */
public class TreeDocumentsProvider extends ContentProvider {
    public boolean onCreate() {
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"document_id", "_display_name"});
        File[] children = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        for (File child : children == null ? new File[0] : children) {
            cursor.addRow(new Object[]{child.getPath(), child.getName()});
        }
        return cursor;
    }

    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) {
            return null;
        }
        Uri parent = extras.getParcelable("uri", Uri.class);
        File file = new File(DocumentsContract.getDocumentId(parent), extras.getString("_display_name"));
        try {
            boolean made = DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString("mime_type"))
                    ? file.mkdir() : file.createNewFile();
            // A name that already exists makes creation fail here, where the device's external
            // storage provider picks a new unique name instead.
            if (!made) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, file.getPath()));
        return out;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    public String getType(Uri uri) {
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
