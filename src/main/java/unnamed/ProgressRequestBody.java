/*
 * Wraps the stream that MultipartEntity writes to in a counting filter, so every byte of the
 * encoded body passes through progress before it reaches the real stream.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart/form-data request body that tells its listener how many bytes have been written
 * so far while it is sent.
 */
public class ProgressRequestBody extends MultipartEntity {

    public interface ProgressListener {
        void onProgress(long bytes);
    }

    private final ProgressListener listener;

    /**
     * listener may be null. Bytes are still counted but not reported.
     */
    public ProgressRequestBody(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            // Starts at 0 on each writeTo call, so a second send counts from zero again.
            private long written;

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                progress(1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                progress(len);
            }

            private void progress(int count) {
                // The total is cumulative: chunks of 4096 and 100 bytes report 4096, then 4196.
                written += count;
                if (listener != null) {
                    listener.onProgress(written);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "ProgressRequestBody[" + getContentType() + ", " + getContentLength() + " bytes]";
    }
}
