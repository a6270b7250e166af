/*
 * Abstract holder whose only member, static initialize, has an empty body.
 */
package fileerrors;

public abstract class FileOperations {

  public static void initialize() {
  }
}
