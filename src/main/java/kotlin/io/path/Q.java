/*
 * Static helper that builds and returns a new NoSuchFileException from the file, other and reason
 * strings.
 */
package kotlin.io.path;

import java.nio.file.NoSuchFileException;

public abstract class Q {
  public static NoSuchFileException a(String file, String other, String reason) {
    return new NoSuchFileException(file, other, reason);
  }
}
