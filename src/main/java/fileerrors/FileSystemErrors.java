/*
 * Static helper that creates a FileSystemException from file, other-file and reason strings, and
 * returns it without throwing.
 */
package fileerrors;

import java.nio.file.FileSystemException;

public abstract class FileSystemErrors {

    public static FileSystemException newFileSystemExceptionDetailed(String file, String other, String reason){
        return new FileSystemException(file , other , reason);
    }

}
