package cn.seldanex.link;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The granted Documents tree as a mailbox folder, through the documents provider. */
final class SafFolder implements Mailbox.Folder {
    private final ContentResolver resolver;
    private final Uri tree;
    private final Uri directory;
    private final Map<String, String> documents = new HashMap<>();

    SafFolder(Context context, Uri tree) {
        resolver = context.getContentResolver();
        this.tree = tree;
        directory = DocumentsContract.buildDocumentUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree));
    }

    @Override public List<Mailbox.Entry> list() throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
            DocumentsContract.getDocumentId(directory));
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE};
        List<Mailbox.Entry> entries = new ArrayList<>();
        documents.clear();
        try (Cursor cursor = resolver.query(children, columns, (Bundle) null, null)) {
            if (cursor == null) throw new IOException("无法列出 Documents 目录");
            while (cursor.moveToNext()) {
                documents.put(cursor.getString(1), cursor.getString(0));
                entries.add(new Mailbox.Entry(cursor.getString(1), cursor.isNull(2) ? 0 : cursor.getLong(2)));
            }
        }
        return entries;
    }

    private Uri find(String name) throws IOException {
        String document = documents.get(name);
        if (document == null) {
            list();
            document = documents.get(name);
        }
        return document == null ? null : DocumentsContract.buildDocumentUriUsingTree(tree, document);
    }

    /** Refuses a file longer than maximum instead of returning part of it. */
    @Override public byte[] read(String name, int maximum) throws IOException {
        Uri document = find(name);
        if (document == null) throw new FileNotFoundException(name);
        try (InputStream in = resolver.openInputStream(document)) {
            if (in == null) throw new FileNotFoundException(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            for (int read; (read = in.read(chunk)) >= 0; ) {
                out.write(chunk, 0, read);
                if (out.size() > maximum) throw new IOException("文件超过上限：" + name);
            }
            return out.toByteArray();
        } catch (FileNotFoundException gone) {
            documents.remove(name);
            throw gone;
        }
    }

    @Override public void write(String name, byte[] value) throws IOException {
        Uri document = find(name);
        if (document == null) {
            document = DocumentsContract.createDocument(resolver, directory, "application/octet-stream", name);
            if (document == null) throw new IOException("无法创建文件：" + name);
            documents.put(name, DocumentsContract.getDocumentId(document));
        }
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(document, "wt");
             FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            out.write(value);
            out.getFD().sync();
        }
    }

    @Override public void delete(String name) throws IOException {
        Uri document = find(name);
        if (document == null) return;
        DocumentsContract.deleteDocument(resolver, document);
        documents.remove(name);
    }
}
