/*
 * Abstract holder whose static initialize method does nothing when called.
 */
package fileerrors;

public abstract class FileWatchBase {

  public static void initialize() {
  }
}
