/*
 * Abstract class offering only a static initialize with no body.
 */
package miroren;

public abstract class MeasurementBaseV {
  public static void initialize() {
  }
}
