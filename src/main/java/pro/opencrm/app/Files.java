/*
 * The content provider behind AppHelpers.getFileUri (authority <package>.files): it serves
 * <cache>/<dir>/<name> for the folders in allowedDirs alone, so that the camera can write a shot
 * and the package installer can read a downloaded update.
 */
package pro.opencrm.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Files extends ContentProvider {
    /**
     * Cache folders that may be shared: camera shots and update packages.
     */
    public static final Set<String> allowedDirs = new HashSet<>(Arrays.asList("shots", "updates"));

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The file that uri names, refused unless it is a plain name in an allowed folder.
     */
    public File fileFor(Uri uri) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !allowedDirs.contains(path.get(0)) || path.get(1).startsWith(".") || path.get(1).contains("/")) {
            throw new FileNotFoundException(uri.toString());
        }
        return new File(new File(getContext().getCacheDir(), path.get(0)), path.get(1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name != null && name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return name != null && name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
