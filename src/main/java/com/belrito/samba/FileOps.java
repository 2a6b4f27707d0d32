/*
 * Static helpers that wrap java.io.File checks and whole-file text reads and writes. Failures come
 * back as false or null, with a log line, rather than as exceptions, so callers must test the
 * result.
 */
package com.belrito.samba;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileOps {

  /**
   * A path that is already absent counts as success, so the result is false only when the file
   * exists and File.delete() does not remove it.
   */
  public static final boolean rmFile(String filePath) {
    File f = new File(filePath);
    if (f.exists()) {
      if (f.delete()) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  public static final boolean fileExists(String filePath) {
    File f = new File(filePath);
    return (f.exists());
  }

  public static final boolean canRead(String filePath) {
    File f = new File(filePath);
    return (f.canRead());
  }

  public static final boolean canWrite(String filePath) {
    File f = new File(filePath);
    return (f.canWrite());
  }

  /**
   * Returns the byte length as a decimal string, or null when the path does not exist.
   */
  public static final String getFileSize(String filePath) {
    File f = new File(filePath);
    if (!f.exists()) return null;
    return String.valueOf(f.length());
  }

  // returns null on failure to read the file
  public static final String[] readFile(String filename) {
    // Lines are joined with '\n' and then split again, and String.split drops trailing empty
    // strings. The text "a\n\nb\n" gives {"a", "", "b"}, while a file of only blank lines gives a
    // zero-length array, not null. Null comes back for a null name, a missing or unreadable file,
    // a read error or an empty file.
    String[] lines = null;
    if (filename != null) {
      if (fileExists(filename) && canRead(filename)) {
        File f = new File(filename);
        StringBuilder text = new StringBuilder();
        BufferedReader br;
        try {
          br = new BufferedReader(new FileReader(f));
          String line;
          while ((line = br.readLine()) != null) {
            text.append(line);
            text.append('\n');
          }
          br.close();
        } catch (IOException e) {
          LOG.e(" caught exception trying to read " + f + " :" + e.getMessage());
          return lines;
        }
        if (text.toString().length() >= 1) {
          lines = text.toString().split("\\n");
        }
      }
    }
    return lines;
  }

  /**
   * Replaces the file's contents with each element followed by '\n'. A null element is written as
   * the text "null". False comes back for a null name, a null or empty array, or a write error.
   */
  public static final boolean writeFile(String filename, String[] data) {
    boolean ok = true;
    if ((filename == null) || (data == null) || (data.length < 1)) return false;
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < data.length; i++) {
      text.append(data[i]);
      text.append('\n');
    }
    File f = new File(filename);
    BufferedWriter bw;
    try {
      bw = new BufferedWriter(new FileWriter(f));
      bw.write(text.toString(), 0, text.length());
      bw.close();
    } catch (IOException e) {
      LOG.e(" caught exception trying to write " + f + " :" + e.getMessage());
	  return false;
    }
    return ok;
  }

}
