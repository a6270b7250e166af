/*
 * Static helper that builds a NoSuchFileException from file, other-file and reason strings and
 * returns it without throwing.
 */
package fileerrors;

import java.nio.file.NoSuchFileException;

public abstract class NoSuchFileErrors {

    public static NoSuchFileException newNoSuchFileException(String file, String other, String reason){
        return new NoSuchFileException(file, other, reason);
    }

}
