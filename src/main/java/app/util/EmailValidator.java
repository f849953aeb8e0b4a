package app.util;

import java.util.regex.Pattern;

/** Checks that a text is one e-mail address: name@domain.tld, no spaces, one '@'. */
public class EmailValidator {
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    public boolean isValid(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
