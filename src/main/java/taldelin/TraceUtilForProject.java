package taldelin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trace output of the project, logged at TRACE level.
 */
public final class TraceUtilForProject {

  private static final Logger logger = LoggerFactory.getLogger(TraceUtilForProject.class);

  private TraceUtilForProject() {
  }

  /**
   * @param message the message to trace
   */
  public static void trace(String message) {
    logger.trace(message);
  }
}
