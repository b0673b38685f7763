package pl.torsatra.lokalizator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the verified update APK to the system installer, read-only, through a granted content URI. */
public final class UpdateApkProvider extends ContentProvider {
    static final Uri APK_URI = Uri.parse("content://pl.torsatra.lokalizator.update/wo-find-update.apk");
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    static File apkFile(Context c) { return new File(c.getCacheDir(), "wo-find-update.apk"); }

    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!APK_URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) { return APK_URI.equals(uri) ? APK_TYPE : null; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
