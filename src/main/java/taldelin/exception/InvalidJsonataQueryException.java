package taldelin.exception;

/**
 * Thrown when a JSONata query is unknown or does not compile.
 */
public class InvalidJsonataQueryException extends EdiProcessingException {

  /**
   * @param message what went wrong
   */
  public InvalidJsonataQueryException(String message) {
    super(message);
  }
}
