/*
 * Abstract class whose single static initialize method is empty.
 */
package miroren;

public abstract class MeasurementBaseX {
  public static void initialize() {
  }
}
