/*
 * Lets a multipart form field declare its charset; the phonebook fetch builds every one of its
 * fields with UTF-8 through it.
 */
package unnamed;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A text field of a multipart form, written as text/plain in the given charset. A null text is
 * sent as an empty value.
 */
public class CharsetStringBody extends StringBody {

    public CharsetStringBody(String text, Charset charset) {
        super(text == null ? "" : text, ContentType.create("text/plain", charset));
    }
}
