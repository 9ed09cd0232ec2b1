/*
 * Declares one supply-chain endpoint, POST respondTo850/855, that answers an X12 850 purchase
 * order with an 855 purchase order acknowledgment as plain text or an EDI media type. The order
 * comes from the request body or from a file path in input, and an optional supplementalData path
 * points to JSON with item-level acceptance status.
 */
package taldelin.rest.controller.interfaces;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public interface SupplyChainInterface {

        /**
         * Every input is optional at the Spring level, so a request with neither a body nor input
         * reaches the implementation; without supplementalData every item is treated as accepted.
         * A Content-Type outside the consumes list is answered 415 and an Accept header matching
         * none of the produced types 406. The mapping respondTo850/855 spans two path segments.
         */
        @Operation(
                summary = "Create 855 response to an 850 purchase order",
                tags = "Supply Chain",
                description = """
                                Create an 855 purchase order acknowledgment response to an 850 purchase order.
                                The accept/reject status of each claim is expressed in a JSON file.
                                """
        )
        @PostMapping(value = "respondTo850/855",
                        consumes = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"},
                        produces = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"}
        )
        ResponseEntity<String> respondTo850With855(
                        @RequestBody(required = false) String body,   // optional when 'input' is provided

                        @RequestParam(name = "input", required = false)
                                        @Parameter(
                                                        description = """
                                                                        Path to EDI. If omitted, the input EDI is taken from the request body.
                                                                        """) String input,
                        @RequestParam(name = "supplementalData", required = false)
                                        @Parameter(description = """
                                                                        Path to JSON containing supplemental item-level acceptance status. If omitted, all items are considered accepted.
                                                                        """) String supplementalData)
        ;   // respondTo850With855

}   // interface SupplyChainInterface
