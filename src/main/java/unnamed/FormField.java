/*
 * A multipart form part made from a field name and a CharsetStringBody, both handed unchanged to
 * FormBodyPart.
 */
package unnamed;

import org.apache.http.entity.mime.FormBodyPart;

/**
 * One named field of a multipart form (Content-Disposition: form-data; name="...").
 */
public class FormField extends FormBodyPart {

    public FormField(String name, CharsetStringBody body) {
        super(name, body);
    }
}
