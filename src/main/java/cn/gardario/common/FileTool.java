/*
 * Static file helpers for an Android app: they check external storage, copy bytes between paths,
 * files and streams, join a folder's files into one, create folder chains, and append byte buffers
 * to timestamp-named .pcm or named .txt files. The copy variants read through a fixed buffer until
 * read stops returning bytes, close both ends, and report the outcome as a boolean. writePCM and
 * writeResult go through getFileOutputStream, which first builds the folders with isPathValid and
 * then opens the file for appending; each call opens and closes its own stream. The asset and file
 * readers return null when the source is absent.
 */
package cn.gardario.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import cn.gardario.common.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FileTool {
  public static final String TAG = "FileUtil";

  /**
   * One shared formatter names files with hyphens between hours, minutes and seconds, so names
   * hold no colons; two calls in the same second get the same name.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
    "yyyy-MM-dd HH-mm-ss", Locale.getDefault());

  public static boolean isSDCardExists() {
    // Compares against the literal value of Environment.MEDIA_MOUNTED, so a read-only mount counts
    // as not present.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  public static String getSDCardPath() {
    return Environment.getExternalStorageDirectory().getPath();
  }

  public static boolean copyFile(String oldPath, String newPath,
    boolean isOverWrite) {
    boolean isCopySuccess = false;
    // Null paths become empty paths, which name no regular file, so the check below returns false
    // instead of throwing.
    if (oldPath == null) {
      oldPath = "";
    }

    if (newPath == null) {
      newPath = "";
    }

    File oldFile = new File(oldPath);
    File newFile = new File(newPath);
    // The source must be an existing regular file; an existing destination is truncated only when
    // isOverWrite is set, otherwise nothing is copied.
    if (!oldFile.isFile() || newFile.isDirectory()
      || (newFile.exists() && !isOverWrite)) {// 判断是否为文件
      return false;
    }

    try {
      // FileOutputStream cannot create missing folders, so the parent chain is made first.
      newFile.getParentFile().mkdirs();
      FileInputStream fis = new FileInputStream(oldFile);
      FileOutputStream fos = new FileOutputStream(newFile, false);
      // The stream overload closes both streams, so nothing is closed here.
      isCopySuccess = copyFile(fis, fos);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return isCopySuccess;

  }

  /**
   * Both streams are closed in the finally block, output first, so callers must not reuse them; on
   * a null argument the other stream is left open.
   */
  public static boolean copyFile(InputStream is, OutputStream os) {
    boolean success = true;

    if (is == null || os == null) {
      return false;
    }

    byte[] buffer = new byte[1024];
    int bytesRead;
    try {
      // read returns -1 at end of stream, which ends the loop.
      while ((bytesRead = is.read(buffer)) > 0) {
        os.write(buffer, 0, bytesRead);
      }
    } catch (IOException e) {
      success = false;
      e.printStackTrace();
    } finally {
      try {
        os.close();
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
        success = false;
      }

    }

    return success;
  }

  /**
   * 将源文件复制为目标文件
   */
  public static boolean copyFile(File src, File des, boolean isOverwrite) {
    boolean success = true;
    FileInputStream in = null;
    FileOutputStream out = null;
    // isPathValid also creates the destination's parent folders as a side effect.
    if (!src.isFile() || !isPathValid(des.getAbsolutePath())) {
      return false;
    }

    try {
      in = new FileInputStream(src);
      // false truncates any existing destination.
      out = new FileOutputStream(des, false);
      int byteCount = 0;
      byte[] buffer = new byte[1024];
      while ((byteCount = in.read(buffer)) > 0) {
        out.write(buffer, 0, byteCount);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      success = false;
    } catch (IOException e) {
      e.printStackTrace();
      success = false;
    } finally {
      try {
        out.close();
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
        success = false;
      } catch (Exception e) {
        e.printStackTrace();
        success = false;
      }
    }
    return success;
  }

  /**
   * 将流复制为文件
   * 
   * @param is
   *            输入流
   * @param des
   *            目标文件
   */
  public static boolean copyFile(InputStream is, File des) {
    boolean success = true;
    // The folder chain for des is created here, as in the File overload.
    if (is == null || !isPathValid(des.getAbsolutePath())) {
      return false;
    }

    FileOutputStream os = null;
    try {
      os = new FileOutputStream(des, false);
      int byteCount = 0;
      byte[] buffer = new byte[1024];
      while ((byteCount = is.read(buffer)) > 0) {
        os.write(buffer, 0, byteCount);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      success = false;
    } catch (IOException e) {
      e.printStackTrace();
      success = false;
    } finally {
      try {
        if (os != null) {
          // Flushed before close so buffered bytes reach the file even if close fails.
          os.flush();
          os.close();
        }
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
        success = false;
      }
    }
    return success;
  }

  /**
   * 将一个目录下的所有文件合并到一个文件
   */
  public static void mergeFiles(String fileFolder, String desFilePath) {
    // Files are appended in the order listFiles returns, which is not guaranteed to be sorted.
    File path = new File(fileFolder);
    File desFile = new File(desFilePath);
    FileOutputStream os = null;
    desFile.getParentFile().mkdirs();
    try {
      os = new FileOutputStream(desFile, false);
      File[] list = path.listFiles();
      for (File file : list) {
        FileInputStream in = new FileInputStream(file);
        int availible = in.available();
        System.out.println("file: " + file.getName() + " available: "
          + availible);
        byte[] buffer = new byte[1024 * 4];
        int byteCount = 0;
        while ((byteCount = in.read(buffer)) > 0) {
          // This countdown only feeds the console progress lines and does not affect what is
          // copied.
          availible -= byteCount;
          System.out.println("available:" + availible);
          os.write(buffer, 0, byteCount);
        }
        in.close();
      }
      os.flush();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Creates each folder prefix that ends in '/', starting the search just past the first slash, so
   * root is never made and text after the last slash is treated as a file name. Example
   * "/a/b/c.txt": "/a/" and "/a/b/" are made, then no slash remains and true is returned; "abc"
   * has no slash and returns false.
   */
  public static boolean isPathValid(String path) {
    path = path == null ? "" : path;
    boolean result = false;
    int pos = -1;
    if ((path == null) || (path != null && (pos = path.indexOf('/') + 1) < 0)) {
      return false;
    }

    // 逐级创建路径中的每一层目录
    while (pos < path.length()) {
      if ((pos = path.indexOf('/', pos)) < 0) {
        return result;
      }
      String name = path.substring(0, ++pos);
      File f = new File(name);
      if (!f.exists()) {
        // Another thread may have made the folder since exists() was asked.
        if (!f.mkdir() && !f.isDirectory()) {
          result = false;
          break;
        }
      }
      result = true;
    }
    return result;
  }

  /**
   * Each call names its file from the current second, so writes within one second append to the
   * same .pcm file and a new second starts a new file.
   */
  public static void writePCM(String path, byte[] buffer, int byteOffset,
    int bytesRead) {
    String fileName = generateFileName();
    FileOutputStream baos = getFileOutputStream(path, fileName, ".pcm", true);
    LogUtil.d(TAG, "writePCM: "
      + "path " + path + fileName + ".pcm"
      + ((buffer == null) ? ", buffer null!" : (", byteOffset " + byteOffset
        + ", byteCount " + bytesRead)));
    try {
      if (baos != null) {
        baos.write(buffer, byteOffset, bytesRead);
        baos.flush(); 
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (baos != null) {
          baos.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      baos = null;
    }
  }

  /**
   * Appends to recordPath/<last segment of fileName>.txt, so repeated calls with one name grow a
   * single file.
   */
  public static void writeResult(String path, String fileName, byte[] buffer,
    int byteOffset, int bytesRead) {
    LogUtil.i(TAG, "writeResult ");
    FileOutputStream baos = getFileOutputStream(path, fileName, ".txt", true);
    try {
      if (baos != null) {
        baos.write(buffer, byteOffset, bytesRead);
        baos.flush();
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (baos != null) {
          baos.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      baos = null;
    }
  }

  public static String generateFileName() {
    return DATE_FORMAT.format(new Date(System.currentTimeMillis()));
  }

  /**
   * The returned stream is owned by the caller, who must close it; null means the name was empty
   * or the open failed.
   */
  public static FileOutputStream getFileOutputStream(String recordPath,
    String fileName, String ex, boolean append) {
    LogUtil.d(TAG, "getFileOutputStream: " + "recordPath " + recordPath
      + ", fileName " + fileName + ", ex " + ex + ", append " + append);
    FileOutputStream fos = null;
    File file = null;
    // The result is ignored; this call only creates folders, and the last folder of recordPath is
    // made only when recordPath ends with '/'.
    isPathValid(recordPath);
    if (TextUtils.isEmpty(fileName)) {
      LogUtil.w(TAG, "fileName empty!");
      return null;
    }
    if (".pcm".equals(ex)) {
      file = new File(recordPath, fileName + ".pcm");
    } else if (".txt".equals(ex)) {
      // Only the part after the last slash is kept: "logs/run1" becomes "run1.txt" in recordPath;
      // with no slash lastIndexOf gives -1, so the index 0 keeps the whole name.
      file = new File(recordPath, fileName.substring(fileName.lastIndexOf("/")+1) + ".txt");
    }

    try {
      fos = new FileOutputStream(file, append);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return fos;
  }

  /**
   * Only the asset root is listed, so names inside asset subfolders are never found and
   * getAssetFileStream returns null for them.
   */
  private static boolean isAssetFileExist(AssetManager am, String fileName) {
    if (am != null) {
      try {
        String[] files = am.list("");
        if (files != null) {
          if (Arrays.asList(files).contains(fileName)) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * On success the caller owns the returned stream and must close it.
   */
  public static InputStream getAssetFileStream(Context context, String fileName) {
    try {
      if (!isAssetFileExist(context.getAssets(), fileName)) {
        return null;
      } else {
        return context.getAssets().open(fileName);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static InputStream getFileStream(String fileFolder, String fileName) {
    // A null folder makes the name resolve on its own, as with the one-argument File constructor.
    File file = new File(fileFolder, fileName);
    return getFileStream(file);
  }

  public static InputStream getFileStream(File file) {
    // exists() is also true for folders; opening one throws FileNotFoundException, which is
    // caught, so null is returned.
    if (file != null && file.exists()) {
      FileInputStream fis;
      try {
        fis = new FileInputStream(file);
        return fis;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
    return null;
  }
}
