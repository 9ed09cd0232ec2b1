package taldelin.exception;

/**
 * Thrown when a function is not available in the Community Edition.
 */
public class CommunityEditionException extends EdiProcessingException {

  /**
   * @param message what went wrong
   */
  public CommunityEditionException(String message) {
    super(message);
  }
}
