/*
 * Serves files from the app cache to other apps by URI. file maps a one-segment URI either to the
 * camera capture file or to a strictly named file in the shared cache folder. openFile opens that
 * file, allowing write modes only for the capture, while query and getType describe it. Inserts,
 * updates and deletes are not supported.
 */
package com.ixrizo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class PhotoProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    private File file(Uri uri) {
        // Rejects nested paths, so a URI can never name a subfolder.
        if(uri.getPathSegments().size()!=1) throw new IllegalArgumentException();
        String segment=uri.getLastPathSegment();
        if("capture".equals(segment)) return new File(getContext().getCacheDir(),"camera.jpg");
        // Other names must be exactly 36 lowercase hex digits or hyphens plus .png or .zip, which
        // leaves no room for path separators or "..".
        if(segment==null||!segment.matches("[0-9a-f-]{36}\\.(png|zip)")) throw new IllegalArgumentException();
        return new File(new File(getContext().getCacheDir(),"shared"),segment);
    }
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{
        // Only the capture URI may be opened for writing; shared files are read-only.
        if(!"capture".equals(uri.getLastPathSegment())&&!"r".equals(mode)) throw new SecurityException();
        return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * The type comes from the suffix, and the capture falls through to JPEG.
     */
    @Override public String getType(Uri uri){String name=uri.getLastPathSegment();return name.endsWith(".png")?"image/png":name.endsWith(".zip")?"application/zip":"image/jpeg";}
    @Override public Cursor query(Uri uri, String[] requested, String selection, String[] args, String sort){
        // When no columns are requested, the cursor returns the display name and size; unknown
        // requested columns stay null in the single row.
        File value=file(uri); String[] columns=requested==null?new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}:requested;
        MatrixCursor cursor=new MatrixCursor(columns); Object[] row=new Object[columns.length];
        for(int i=0;i<columns.length;i++){ if(OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i]=value.getName(); else if(OpenableColumns.SIZE.equals(columns[i])) row[i]=value.length(); }
        cursor.addRow(row); return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri,ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}
}
