/*
 * Abstract class with an empty body; it defines nothing.
 */
package miroren;

public abstract class MeasurementHelperJ {}
