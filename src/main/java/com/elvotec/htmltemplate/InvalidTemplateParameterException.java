/*
 * Marks errors in template parameters as a TemplateException subtype; each of the three
 * constructors passes its message and/or cause straight to the superclass.
 */
package com.elvotec.htmltemplate;

public class InvalidTemplateParameterException extends TemplateException {
    public InvalidTemplateParameterException(String message,
                                             Throwable cause) {
        super(message, cause);
    }

    public InvalidTemplateParameterException(String message) {
        super(message);
    }

    public InvalidTemplateParameterException(Throwable cause) {
        super(cause);
    }
}
