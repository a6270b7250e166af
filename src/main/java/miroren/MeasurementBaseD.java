/*
 * Abstract holder with a static initialize method that does nothing.
 */
package miroren;

public abstract class MeasurementBaseD {
  public static void initialize() {
  }
}
