/*
 * Holds one static no-argument method whose body is empty, so calling it does nothing.
 */
package kotlin.io.path;

public abstract class T {
  public static void a() {
  }
}
