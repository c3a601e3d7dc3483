// Stands in for MaterialEditText's RegexpValidator: passes text that the whole regular expression matches.
package com.rengwuxian.materialedittext.validation;

import java.util.regex.Pattern;

public class RegexpValidator extends METValidator {
    private final Pattern pattern;

    public RegexpValidator(String errorMessage, String regex) {
        super(errorMessage);
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean isValid(CharSequence text, boolean isEmpty) {
        return pattern.matcher(text).matches();
    }
}
