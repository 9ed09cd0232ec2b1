/*
 * Declares one healthcare endpoint that takes X12 837 claims and returns a 277CA response as plain
 * text or an EDI media type. The claims come from the request body or from a file path given in
 * input, and an optional supplementalData path points to JSON with each claim's accept or reject
 * status.
 */
package taldelin.rest.controller.interfaces;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public interface HealthCareInterface {


        /**
         * The mapping respondTo837/277 spans two path segments. Every input is optional at the
         * Spring level, so a request carrying neither a body nor input reaches the implementation,
         * which must decide how to answer; without supplementalData every claim is treated as
         * accepted. A Content-Type outside the consumes list is answered 415 and an unmatched
         * Accept header 406.
         */
        @Operation(
                        summary = "Create 277CA response to 837 health care claims",
                        tags = "Healthcare",
                        description = """
                                        Create a 277CA response to health care claims.
                                        The accept/reject status of each claim is expressed in a JSON file.
                                        """
        )
        @PostMapping(value = "respondTo837/277",
                                        consumes = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"},
                                        produces = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"}
        )
        ResponseEntity<String> respondTo837With277(
                        @RequestBody(required = false) String body,   // optional when 'input' is provided

                        @RequestParam(name = "input", required = false)
                                        @Parameter(
                                                        description = """
                                                                        Path to EDI. If omitted, the input EDI is taken from the request body.
                                                                        """) String input,
                        @RequestParam(name = "supplementalData", required = false)
                                        @Parameter(description = """
                                                                        Path to JSON containing supplemental claim data. If omitted, all claims considered accepted.
                                                                        """) String supplementalData
        );

}   // interface HealthCareInterface
