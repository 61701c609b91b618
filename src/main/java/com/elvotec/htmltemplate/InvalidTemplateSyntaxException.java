/*
 * Signals malformed template syntax, such as a repeated tmpl_else, as a TemplateException subtype;
 * its constructors forward message and cause unchanged.
 */
package com.elvotec.htmltemplate;

public class InvalidTemplateSyntaxException extends TemplateException {
    public InvalidTemplateSyntaxException(String message,
                                          Throwable cause) {
        super(message, cause);
    }

    public InvalidTemplateSyntaxException(String message) {
        super(message);
    }

    public InvalidTemplateSyntaxException(Throwable cause) {
        super(cause);
    }
}
