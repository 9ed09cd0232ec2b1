/*
 * Adds a POST shutdown endpoint that hands off to Spring Boot Actuator's ShutdownEndpoint, so the
 * application can be stopped from the same path space as the other API controllers.
 */
package taldelin.rest.controller;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.context.ShutdownEndpoint;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ShutdownAliasController {

        private final ShutdownEndpoint shutdownEndpoint;
        
        /**
         * The ShutdownEndpoint bean must be present in the context for this controller to be
         * created, since it is the only constructor argument.
         */
        @Autowired
        public ShutdownAliasController(ShutdownEndpoint shutdownEndpoint) {
                this.shutdownEndpoint = shutdownEndpoint;
        }
        
        @Operation(
                        summary = "Gracefully shut down the application",
                        tags = "Administration",
                        description = """
                                        Triggers a graceful shutdown of the application.
                                        Equivalent to POST `/actuator/shutdown`.

                                        ⚠️ This operation stops the server — use with caution.
                                        """
        )
        @PostMapping("shutdown")
        public ResponseEntity<Object> shutdown() {
                // Whatever the actuator returns is passed back unchanged as the 200 body, which is
                // why the response type is Object.
                Object result = shutdownEndpoint.shutdown();
                return ResponseEntity.ok(result);
        }   // shutdown
        
}   // class ShutdownAliasController
