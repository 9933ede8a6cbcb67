/*
 * Exposes files from the app's private media folder through content URIs under one fixed
 * authority, for opening and for name and size queries, while insert, delete and update always
 * throw. uri builds a URI from a file's bare name, and file turns a URI back into
 * filesDir/media/name, so every read path goes through the same check.
 */
package com.melravo.driver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Provider for app-private media. Names are restricted to a safe pattern. */
public class MediaProvider extends ContentProvider {
    static Uri uri(File file) { return Uri.parse("content://com.melravo.driver.files/" + file.getName()); }
    private File file(Uri uri) throws FileNotFoundException {
        if (!"com.melravo.driver.files".equals(uri.getAuthority()) || uri.getPathSegments().size() != 1) throw new FileNotFoundException();
        String name = uri.getLastPathSegment();
        // Only letters, digits, underscore and hyphen followed by .jpg, .png or .pdf pass. A
        // segment such as ../a.jpg or photo.jpeg fails with FileNotFoundException.
        if (name == null || !name.matches("[a-zA-Z0-9_-]+\\.(jpg|png|pdf)")) throw new FileNotFoundException();
        return new File(getContext().getFilesDir(), "media/" + name);
    }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * The type comes from the URI's ending alone, without reading the file. Anything not ending in
     * .pdf or .png is reported as image/jpeg.
     */
    @Override public String getType(Uri uri) { return uri.toString().endsWith(".pdf")?"application/pdf":(uri.toString().endsWith(".png")?"image/png":"image/jpeg"); }
    /**
     * Builds a one-row cursor. Null columns default to display name and size, unknown columns get
     * null, and any failure, including a rejected URI, yields null rather than an exception.
     */
    @Override public Cursor query(Uri uri,String[] columns,String selection,String[] args,String order){ try{File f=file(uri);if(columns==null)columns=new String[]{"_display_name","_size"};MatrixCursor c=new MatrixCursor(columns);Object[]row=new Object[columns.length];for(int i=0;i<columns.length;i++)row[i]="_display_name".equals(columns[i])?f.getName():("_size".equals(columns[i])?f.length():null);c.addRow(row);return c;}catch(Exception e){return null;}}
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
