/*
 * A callback that writes its content to an output stream it is given.
 */
package app.cache;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
    void write(OutputStream outputStream) throws IOException;
}
