// Stand-in for LibVLC's LibVlcException (org.videolan.libvlc, not served by Maven Central).
package org.videolan.libvlc;

public class LibVlcException extends Exception {
    public LibVlcException() {
        super();
    }

    public LibVlcException(String message) {
        super(message);
    }
}
