/*
 * Abstract class whose only member, static initialize, has an empty body.
 */
package miroren;

public abstract class MeasurementBase {

  public static void initialize() {
  }
}
