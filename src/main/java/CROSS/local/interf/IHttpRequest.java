/*
 * Request contract: header values as String, long or int, a BufferedReader that may throw
 * IOException, and a settable request path.
 */
package CROSS.local.interf;

import java.io.BufferedReader;
import java.io.IOException;

public interface IHttpRequest {
    String getHeader(String key);
    long getHeaderAsLong(String key);
    int getHeaderAsInt(String key);
    BufferedReader getBufferedReader() throws IOException;
    void setRequestPath(String s);
}
