/*
 * Empty abstract class; nothing is defined inside its body.
 */
package fileerrors;

public abstract class FileOwnerBase {
}
