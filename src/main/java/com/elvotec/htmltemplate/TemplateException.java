package com.elvotec.htmltemplate;

/**
 * Exception used by routines in the Template package.
 */
public class TemplateException extends Exception {
  /**
   * Exception with message and root cause
   */
  public TemplateException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Exception with just message
   */
  public TemplateException(String message) {
    super(message);
  }

  /**
   * Exception that says it's just like the cause
   */
  public TemplateException(Throwable cause) {
    // The message becomes the cause's toString, or null when the cause is null.
    super(cause);
  }
}
