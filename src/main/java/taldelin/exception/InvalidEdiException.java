package taldelin.exception;

/**
 * Thrown when the input is not EDI or its envelope is broken.
 */
public class InvalidEdiException extends EdiProcessingException {

  /**
   * @param message what went wrong
   */
  public InvalidEdiException(String message) {
    super(message);
  }
}
