/*
 * Wraps an OkHttp response body so that reading it reports progress to a listener. Content type
 * and length come straight from the wrapped body. source() wraps the wrapped body's source once in
 * a counting ForwardingSource and buffers it. Each read passes the running byte total, the
 * declared length and an end flag to the listener.
 */
package ua.in.citybus.networking;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private ResponseBody responseBody;
    private ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Cached so every caller reads one counting stream; wrapping again would restart the total
        // at zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapWithProgress(responseBody.source()));
        }
        return bufferedSource;
    }

    public interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    private Source wrapWithProgress(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // -1 marks end of stream and must not reduce the total; reads of 4096, then 1000,
                // then -1 report 4096, 5096, and 5096 with done true.
                if (bytesRead != -1) {
                    totalBytesRead += bytesRead;
                }
                if (listener != null) {
                    // The length is what the wrapped body reports, which OkHttp gives as -1 when
                    // unknown.
                    listener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }
}
