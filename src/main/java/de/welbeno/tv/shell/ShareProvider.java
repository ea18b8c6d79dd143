/*
 * Gives share targets read-only access, through content URIs, to files that shareFile writes into
 * the cache's "paylas" folder. Each call resolves the URI's last path segment inside that folder
 * and rejects anything that would leave it. query returns the display name and size, getType is
 * chosen by extension, and insert, delete and update do nothing.
 */
package de.welbeno.tv.shell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Önbellekteki "paylas" klasöründeki dosyaları paylaş hedeflerine salt okunur
 * content URI ile sunar.
 */
public class ShareProvider extends ContentProvider {

  private File dir() { return new File(getContext().getCacheDir(), "paylas"); }

  @Override public boolean onCreate() { return true; }

  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // Names that contain a slash or ".." are refused, so only plain files directly in the share
    // folder can be opened; a missing file also ends in FileNotFoundException.
    if (name == null || name.contains("/") || name.contains(".."))
      throw new FileNotFoundException();
    File f = new File(dir(), name);
    if (!f.exists()) throw new FileNotFoundException();
    return f;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Any mode other than "r", such as "w" or "rw", is refused.
    if (!"r".equals(mode)) throw new FileNotFoundException("salt okunur");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
    try {
      File f = file(uri);
      // Provides the two columns that receivers read for the name and size of an opened file; a
      // bad URI returns null instead of throwing.
      MatrixCursor c = new MatrixCursor(new String[]{
          OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      c.addRow(new Object[]{f.getName(), f.length()});
      return c;
    } catch (Exception e) { return null; }
  }

  @Override
  public String getType(Uri uri) {
    // The type comes only from the extension, e.g. "Rapor.CSV" gives text/csv; anything else is
    // served as octet-stream.
    String n = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase(Locale.ROOT);
    if (n.endsWith(".csv")) return "text/csv";
    if (n.endsWith(".json")) return "application/json";
    return "application/octet-stream";
  }

  /**
   * The provider cannot be written to: insert returns null, and delete and update report zero
   * rows.
   */
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
