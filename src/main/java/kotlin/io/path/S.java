/*
 * Static helper that builds and returns a FileSystemException from file, other and reason strings.
 */
package kotlin.io.path;

import java.nio.file.FileSystemException;

public abstract class S {
  public static FileSystemException a(String file, String other, String reason) {
    return new FileSystemException(file, other, reason);
  }
}
