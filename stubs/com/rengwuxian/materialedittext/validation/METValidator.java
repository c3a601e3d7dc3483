// Stands in for MaterialEditText's METValidator: one rule that a MaterialEditText's text must pass,
// with the error shown when it does not.
package com.rengwuxian.materialedittext.validation;

public abstract class METValidator {
    protected String errorMessage;

    public METValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** text: the text to check; isEmpty: whether it is empty. */
    public abstract boolean isValid(CharSequence text, boolean isEmpty);
}
