/*
 * Serves cache-directory files read-only as APKs by treating the URI path as an absolute file
 * path. resolveFile canonicalises that path and rejects anything not strictly inside the app's
 * cache directory, and both openFile and query go through it. getUriForFile builds URIs in the
 * matching shape, query reports the display name and size, and every write operation throws.
 */
package com.ralterix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 简易 ContentProvider，用于暴露 APK 文件给安装器。
 */
public class SimpleFileProvider extends ContentProvider {

    private static final String AUTHORITY = "com.example.iptv.y20240826.fileprovider";
    /**
     * These are the standard OpenableColumns names, which is how callers read the file name and
     * size.
     */
    private static final String[] COLUMNS = {"_display_name", "_size"};

    public static Uri getUriForFile(Context context, String authority, File file) {
        // 将绝对路径作为 uri path
        return Uri.parse("content://" + authority)
                .buildUpon().path(file.getAbsolutePath()).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type, whatever its path.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // 仅允许访问应用缓存目录内的文件
        File file = resolveFile(uri);
        // The requested mode is ignored, and files are always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File resolveFile(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null) throw new FileNotFoundException();
        try {
            File base = getContext().getCacheDir().getCanonicalFile();
            File file = new File(path).getCanonicalFile();
            // The appended separator makes the cache directory itself and sibling paths such as
            // ".../cache2" fail the prefix test, and the earlier canonicalisation resolves ".."
            // and symlinks before the comparison.
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                throw new FileNotFoundException(path);
            }
            return file;
        } catch (IOException e) {
            // I/O errors during canonicalisation are reported the same way as a path outside the
            // cache.
            throw new FileNotFoundException(path);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        File file;
        try {
            file = resolveFile(uri);
        } catch (FileNotFoundException e) {
            // A URI that cannot be resolved yields an empty cursor with both columns rather than
            // null; the projection and selection are ignored.
            return cursor;
        }
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
