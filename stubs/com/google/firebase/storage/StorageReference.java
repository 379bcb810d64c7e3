// Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage), which is not served.
// Each call does its work at once; the returned task reports it on the main thread afterwards.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mStorage, mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    // Reads a file: Uri (the cropper's output); other schemes would need a ContentResolver, which
    // the stand-in has no Context for, so such an upload fails.
    public UploadTask putFile(Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            return new UploadTask(new IOException("Only file: Uris can be uploaded: " + uri));
        }
        try {
            InputStream in = new FileInputStream(uri.getPath());
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return putBytes(bytes.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new UploadTask(e);
        }
    }

    public UploadTask putBytes(byte[] bytes) {
        mStorage.mObjects.put(mPath, bytes.clone());
        return new UploadTask(null);
    }

    // Fails when nothing is stored here.
    public FileDownloadTask getFile(File destinationFile) {
        byte[] bytes = mStorage.mObjects.get(mPath);
        if (bytes == null) {
            return new FileDownloadTask(notFound());
        }
        try {
            write(bytes, destinationFile);
            return new FileDownloadTask(null);
        } catch (IOException e) {
            return new FileDownloadTask(e);
        }
    }

    // Fails when nothing is stored here or it is larger than maxDownloadSizeBytes.
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = mStorage.mObjects.get(mPath);
        if (bytes == null) {
            return Tasks.forException(notFound());
        }
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException("Object at " + mPath + " is larger than " + maxDownloadSizeBytes + " bytes."));
        }
        return Tasks.forResult(bytes.clone());
    }

    // A file: Uri of a copy written under the temp folder, which Picasso can load.
    public Task<Uri> getDownloadUrl() {
        byte[] bytes = mStorage.mObjects.get(mPath);
        if (bytes == null) {
            return Tasks.forException(notFound());
        }
        File copy = new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), mPath);
        try {
            write(bytes, copy);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(Uri.fromFile(copy));
    }

    // Fails when nothing is stored here.
    public Task<Void> delete() {
        if (mStorage.mObjects.remove(mPath) == null) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(null);
    }

    private Exception notFound() {
        return new FileNotFoundException("Object does not exist at location " + mPath + ".");
    }

    private static void write(byte[] bytes, File file) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
