package unnamed;

/**
 * The name some tasks use for FormField.
 */
public class FormPart extends FormField {

    public FormPart(String name, CharsetStringBody body) {
        super(name, body);
    }
}
