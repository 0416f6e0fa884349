/*
 * A DocumentsProvider that maps ids onto one folder: "tree" is the folder and "tree/<name>" is an
 * entry directly in it. register keeps the folder in a static field, creates the provider under
 * Robolectric with MANAGE_DOCUMENTS read and write permission, and returns the tree URI. Queries,
 * opens, creates and deletes then act on real files. Since the folder is static, a later register
 * call changes it for every instance.
 */
package cn.seldanex.link;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/** The host's part: a documents provider over a plain folder, standing in for the system's. */
public class TempDocuments extends DocumentsProvider {
    /**
     * Must match the authority in the URI that register builds.
     */
    private static final String AUTHORITY = "cn.seldanex.link.test.documents";
    /**
     * Static, because Robolectric constructs the provider itself. It must be set before create.
     */
    private static File folder;

    /** Registers the provider over the folder and returns the tree the screen would be granted. */
    public static Uri register(File directory) {
        folder = directory;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // Creates and attaches the provider with this info, so the returned URI resolves to it.
        Robolectric.buildContentProvider(TempDocuments.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "tree");
    }

    /**
     * "tree" maps to the folder itself. "tree/x" maps to folder/x: substring(5) drops the five
     * characters of "tree/". Any other id throws FileNotFoundException.
     */
    private static File file(String id) throws FileNotFoundException {
        if (id.equals("tree")) return folder;
        if (!id.startsWith("tree/")) throw new FileNotFoundException(id);
        return new File(folder, id.substring(5));
    }

    /**
     * Adds one row per document. Directories get MIME_TYPE_DIR, everything else a generic binary
     * type. Adding by column name skips columns the projection does not ask for.
     */
    private static void row(MatrixCursor cursor, String id) throws FileNotFoundException {
        File file = file(id);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Reports no roots. Documents are reached only through the tree URI from register.
     */
    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }

    @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        row(cursor, id);
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Lists only direct children, each with the id "tree/" plus its name, which file() maps
        // back.
        for (String name : file(parent).list()) row(cursor, "tree/" + name);
        return cursor;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // parseMode turns the requested mode string, such as "r" or "rw", into
        // ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The mime type is not used. If the file already exists, createNewFile leaves it alone and the
     * same id is returned.
     */
    @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
        try {
            new File(file(parent), name).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // The id depends only on the name, so it matches what file() resolves for a direct child.
        return "tree/" + name;
    }

    @Override public void deleteDocument(String id) throws FileNotFoundException {
        // A failed delete, such as a missing file or a non-empty directory, becomes
        // FileNotFoundException.
        if (!file(id).delete()) throw new FileNotFoundException(id);
    }

    /**
     * A plain prefix check: "tree/a" is a child of "tree", but "tree" is not a child of itself.
     */
    @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }
}
