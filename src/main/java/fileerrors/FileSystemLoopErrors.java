/*
 * Static helper that creates a FileSystemLoopException for the given file string and returns it
 * without throwing it.
 */
package fileerrors;

import java.nio.file.FileSystemLoopException;

public abstract class FileSystemLoopErrors {
  public static FileSystemLoopException newFileSystemLoopException(final String file) {
    return new FileSystemLoopException(file);
  }
}
