/*
 * Callback with one method that closes a response and may throw IOException.
 */
package com.fensalor.web.container;

import java.io.IOException;

public interface AsyncResponseCompletionCallback {

    void closeResponse() throws IOException;

}
