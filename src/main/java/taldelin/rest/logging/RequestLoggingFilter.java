/*
 * Spring component that holds only a static SLF4J logger and declares no methods.
 */
package taldelin.rest.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RequestLoggingFilter {

    private static final Logger log =
            LoggerFactory.getLogger(RequestLoggingFilter.class);

}
