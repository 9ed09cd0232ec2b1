package taldelin.exception;

/**
 * Thrown when the license is missing or has expired.
 */
public class LicenseException extends EdiProcessingException {

  /**
   * @param message what went wrong
   */
  public LicenseException(String message) {
    super(message);
  }
}
