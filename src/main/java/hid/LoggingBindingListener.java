// Binding listener of the licence administrator: shows sync errors in a label.
package hid;

import javax.swing.JLabel;

import org.jdesktop.beansbinding.AbstractBindingListener;
import org.jdesktop.beansbinding.Binding;

/**
 * Writes the reason of a failed sync into the label and clears the label after a good sync.
 */
public class LoggingBindingListener extends AbstractBindingListener {

    private final JLabel outputLabel;

    public LoggingBindingListener(JLabel outputLabel) {
        this.outputLabel = outputLabel;
    }

    @Override
    public void syncFailed(Binding binding, Binding.SyncFailure failure) {
        String description;
        if (failure.getType() == Binding.SyncFailureType.VALIDATION_FAILED) {
            description = failure.getValidationResult().getDescription();
        } else if (failure.getType() == Binding.SyncFailureType.CONVERSION_FAILED) {
            description = failure.getConversionException().getMessage();
        } else {
            description = failure.getType().toString();
        }
        outputLabel.setText(description);
    }

    @Override
    public void synced(Binding binding) {
        outputLabel.setText("");
    }
}
