// Validator of the licence administrator's bindings.
package hid;

import org.jdesktop.beansbinding.Validator;

/**
 * Refuses an empty string.
 */
public class RequiredStringValidator extends Validator<String> {

    @Override
    public Validator<String>.Result validate(String value) {
        if (value == null || value.isEmpty()) {
            return new Result(null, "El valor es obligatorio");
        }
        return null;
    }
}
