package taldelin.exception;

/**
 * Thrown when an EDI function fails.
 */
public class EdiProcessingException extends RuntimeException {

  /**
   * @param message what went wrong
   */
  public EdiProcessingException(String message) {
    super(message);
  }
}
