/*
 * Serves read-only files from the app's cache directory to other apps through content URIs under
 * AUTHORITY. A URI with a single path segment names a file in the cache directory, and openFile
 * opens it only after checking that its canonical path stays inside that directory. The insert,
 * query, update, delete and type methods do nothing and return null or zero, so opening a file is
 * the only working operation.
 */
package com.tibco.spotfireframework.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SFLogFileProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.tibco.spotfireframework.SFLogFileProvider";

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The "*" pattern matches one path segment of any text, so AUTHORITY followed by
        // /applog.txt matches with code 1, while a deeper path gets NO_MATCH and ends in
        // FileNotFoundException.
        uriMatcher.addURI(AUTHORITY, "*", 1);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) == 1) {
            File cacheDir = getContext().getCacheDir();
            String filePath = cacheDir + File.separator + uri.getLastPathSegment();
            File file = new File(filePath);
            // Canonical paths resolve ".." and links, so a segment that would lead out of the
            // cache directory fails this check and falls through to the exception.
            if (isInsideDirectory(file, cacheDir)) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }

    private static boolean isInsideDirectory(File file, File directory) {
        try {
            // The trailing separator keeps a sibling such as a directory named cache2 from passing
            // as inside cache. A path that cannot be resolved counts as outside.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
