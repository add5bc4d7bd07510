/*
 * Serves files from the app's external files directory through content URIs. openFile resolves the
 * URI's last segment to a bare file name, looks for it in the apk subdirectory and then the pic
 * subdirectory, and opens it with a mode derived from the caller's mode string. getType chooses
 * the MIME type from the extension of that same last segment. The remaining provider operations
 * return 0 or null and touch nothing.
 */
package com.lorrezo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 按文件名在 App 外部 files 目录的 apk/、pic/ 子目录里找文件，
 * 以 content:// 地址交给安装器或图片查看器。
 * 只认 URI 的最后一段文件名，不接受路径。
 */
public class ApkProvider extends ContentProvider {

  public static final String AUTHORITY = "com.lorrezo.app.fileprovider";

  // 依次查找的子目录
  public static final String[] SUBDIRS = { "apk", "pic" };

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File target = resolveFile(uri);
    if (target == null) {
      throw new FileNotFoundException(String.valueOf(uri));
    }
    // 调用方要求 w/rw 时给读写（文件不存在就新建），否则只读
    int flags;
    // Only the exact strings "w" and "rw" give write access; any other mode, such as "r" or "rwt",
    // is opened read-only.
    if ("w".equals(mode) || "rw".equals(mode)) {
      flags = ParcelFileDescriptor.MODE_READ_WRITE
          | ParcelFileDescriptor.MODE_CREATE;
      // "w" replaces the content; "rw" keeps it.
      if ("w".equals(mode)) flags |= ParcelFileDescriptor.MODE_TRUNCATE;
    } else {
      flags = ParcelFileDescriptor.MODE_READ_ONLY;
    }
    // 只读时文件必须已经存在
    if (!target.exists() && flags == ParcelFileDescriptor.MODE_READ_ONLY) {
      throw new FileNotFoundException(String.valueOf(uri));
    }
    // 父目录可能还没建好，建一下不然 open 会抛异常
    File parent = target.getParentFile();
    if (parent != null && !parent.exists()) {
      //noinspection ResultOfMethodCallIgnored
      parent.mkdirs();
    }
    return ParcelFileDescriptor.open(target, flags);
  }

  @Override
  public String getType(Uri uri) {
    // .apk 给安装包类型，其余一律按图片
    String last = uri.getLastPathSegment();
    // Lower-casing first lets "Setup.APK" match; a null segment or any other extension falls
    // through to the image type.
    if (last != null && last.toLowerCase().endsWith(".apk")) {
      return "application/vnd.android.package-archive";
    }
    return "image/*";
  }

  /**
   * 取 URI 最后一段的文件名，按 SUBDIRS 顺序找第一个存在的同名文件；
   * 都没有就返回 pic 目录下的同名路径。URI 没有文件名时返回 null。
   */
  private File resolveFile(Uri uri) {
    String last = uri.getLastPathSegment();
    if (last == null) return null;
    // 只留最后一段文件名，带进来的路径部分一律丢掉
    String name = new File(last).getName();
    // An empty name would make the candidate the subdirectory itself.
    if (name.length() == 0) return null;

    File base = getContext().getExternalFilesDir(null); // null = App 自己的 Android/data/<pkg>/files/

    // The order of SUBDIRS decides which file wins when both directories hold the same name: apk
    // comes first.
    for (String sub : SUBDIRS) {
      File dir = new File(base, sub);
      File cand = new File(dir, name);
      if (cand.exists()) return cand;
    }
    // 都没有就给 pic 目录下的默认路径
    return new File(new File(getContext().getExternalFilesDir(null), "pic"), name);
  }

  // ------- 以下操作不支持，保留空实现 -------

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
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
}
