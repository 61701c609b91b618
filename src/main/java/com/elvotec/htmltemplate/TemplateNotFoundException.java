package com.elvotec.htmltemplate;

/**
 * Thrown when a template file cannot be found.
 */
public class TemplateNotFoundException extends TemplateException {

    /**
     * Raised by findFile when no candidate location for the name exists.
     */
    public TemplateNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public TemplateNotFoundException(String message) {
        super(message);
    }

    public TemplateNotFoundException(Throwable cause) {
        super(cause);
    }
}
