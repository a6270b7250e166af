/*
 * Declares an empty abstract class with no members or behavior.
 */
package ralberix;

public abstract class AdBuilderBase {}
