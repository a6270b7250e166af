/*
 * Static helper that passes one string to FileSystemException as its file argument and returns the
 * exception without throwing it.
 */
package fileerrors;

import java.nio.file.FileSystemException;

public abstract class FileSystemErrorFactory {

  public static FileSystemException newFileSystemException(final String message){
    return new FileSystemException(message);
  }

}
