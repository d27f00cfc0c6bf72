/*
 * Wraps a response body stream so that closing the stream also closes its OkHttp Response; the
 * finally block closes the response even when closing the wrapped stream throws.
 */
package app.ads2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public final class ResponseClosingStream extends FilterInputStream {
        public final Response response;
        
        public ResponseClosingStream(InputStream in, Response response) {
            super(in);
            this.response = response;
        }
        
        @Override
        public final void close() throws IOException {
            try {
                super.close();
            } finally {
                response.close();
            }
        }
    }
