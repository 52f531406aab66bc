/*
 * Exception for XML errors; the message also goes into the public error field, which the
 * no-argument constructor leaves null.
 */
package org.lordano.java.xml;

public class XMLException extends Exception {
  public String error;

  private void initFields() {
    error = null;
  }

  public XMLException(String err) {
    super(err);
    initFields();
    // Must come after initFields, which resets error to null.
    error = new String(err);
  }

  public XMLException() {
    super("Unknown XMLParser error.");
    initFields();
  }
}
