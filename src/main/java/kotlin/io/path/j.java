/*
 * Static helper that builds a FileSystemException carrying only the file string, without other or
 * reason.
 */
package kotlin.io.path;

import java.nio.file.FileSystemException;

public abstract class j {
  public static FileSystemException a(String file) {
    return new FileSystemException(file);
  }
}
