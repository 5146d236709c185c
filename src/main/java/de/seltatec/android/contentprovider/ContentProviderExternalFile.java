/*
 * Content provider that treats the URI's path as an absolute file path, opens that file read only
 * and derives the MIME type from its extension; query, insert, delete and update do nothing.
 */
package de.seltatec.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands files of the app's storage (by absolute path: URI_PREFIX + path) to other apps, read only;
 * not exported, so only URIs granted with FLAG_GRANT_READ_URI_PERMISSION can be read.
 */
public class ContentProviderExternalFile extends ContentProvider {

	public static final String AUTHORITY = "de.diefachwelt.kiosk.externalfile";
	public static final String URI_PREFIX = "content://" + AUTHORITY;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// For URI_PREFIX + "/sdcard/a.pdf" the path is "/sdcard/a.pdf", so the URI path maps one
		// to one onto the file system.
		File file = new File(uri.getPath());
		// Directories and missing paths both fail here, before any open is attempted.
		if (!file.isFile()) {
			throw new FileNotFoundException(uri.getPath());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		// Lowercasing lets "scan.PDF" match the same type as "scan.pdf"; an unknown or empty
		// extension gives null, which the fallback below handles.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		return type != null ? type : "application/octet-stream";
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
