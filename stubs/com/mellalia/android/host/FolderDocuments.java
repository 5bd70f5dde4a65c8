/*
 * Stand-in for the system's folder picker and document provider: a DocumentsProvider backed by
 * the folder target/stand-in-folder (create, open for r / w / rw / rwt, delete, and a query giving
 * display name and size). The folder picker answers with this provider's tree URI, and the
 * create-document picker with a new document in that folder.
 */
package com.mellalia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowActivity;

public class FolderDocuments extends DocumentsProvider {
    public static final String AUTHORITY = "com.mellalia.android.host.documents";
    public static final String ROOT = "folder";
    public static final File FOLDER = new File("target/stand-in-folder");
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE};

    /** Registers the provider on an empty folder. */
    public static void install() {
        File[] old = FOLDER.listFiles();
        if (old != null) for (File file : old) file.delete();
        FOLDER.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocuments.class).create(info);
    }

    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    /** Answers the folder picker or the create-document picker that the activity opened. */
    static void answerPicker(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) return;
        Uri answer = null;
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction())) {
            answer = treeUri();
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(request.intent.getAction())) {
            try {
                answer = DocumentsContract.createDocument(activity.getContentResolver(),
                        DocumentsContract.buildDocumentUriUsingTree(treeUri(), ROOT),
                        request.intent.getType(), request.intent.getStringExtra(Intent.EXTRA_TITLE));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(activity).receiveResult(request.intent, answer == null ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, answer == null ? null : new Intent().setData(answer).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        File file = file(documentId);
        cursor.addRow(new Object[] {documentId, file.getName(), file.length(),
                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        String[] names = file(parentDocumentId).list();
        if (names != null) {
            for (String name : names) {
                File file = new File(file(parentDocumentId), name);
                // Every child is reported as application/octet-stream, even a subfolder, and
                // projection and sortOrder are ignored. queryDocument, by contrast, marks folders
                // with the directory MIME type.
                cursor.addRow(new Object[] {parentDocumentId + "/" + name, name, file.length(),
                        "application/octet-stream"});
            }
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String documentId = parentDocumentId + "/" + displayName;
        try {
            // An existing name fails here. Android's external storage provider would instead pick
            // a unique name.
            if (!file(documentId).createNewFile()) throw new FileNotFoundException(displayName + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return documentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    private static File file(String documentId) {
        return new File(FOLDER.getParentFile(), documentId.replaceFirst("^" + ROOT, FOLDER.getName()));
    }
}
