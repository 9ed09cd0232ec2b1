/*
 * Declares the acknowledgment endpoints, mapping the path acknowledge to two methods that Spring
 * tells apart by HTTP method: POST takes EDI from the request body or from a file path in input,
 * while GET takes it only from the input path. Both accept an optional ack type and return the
 * acknowledgment as plain text or an EDI media type. The annotations also feed the OpenAPI
 * documentation shown under the Acknowledge tag.
 */
package taldelin.rest.controller.interfaces;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

public interface AckInterface {
        /**
         * With consumes set, Spring answers 415 to a POST whose Content-Type is not among the
         * listed types, and with produces set it answers 406 when the Accept header matches none
         * of them. The Content-Type header is also passed to the method as a required argument, so
         * a POST without it is rejected with 400. Body and input are both optional at the Spring
         * level, so a request supplying neither reaches the implementation.
         */
        @Operation(
                        summary = "Create EDI acknowledgments for EDI input",
                        tags = "Acknowledge",
                        description = """
                                        Parses EDI input and produces EDI acknowledgements
                                        without model-based compliance checking.
                                        This can be used to acknowledge receipt.

                                        For X12 interchanges, the acknowledgment is generated as a 997 or 999 transaction;
                                        for EDIFACT, a CONTRL message is produced.
                                        """
        )
        @PostMapping(value = "acknowledge",
                                        consumes = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"},
                                        produces = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"}
        )

        ResponseEntity<String> acknowledge(@RequestBody(required = false) String body,
                        @RequestParam(name = "input", required = false)
                                        @Parameter(
                                                        description = """
                                                                        Path to EDI input. If omitted, the input is taken from the request body.
                                                                        """
                                        ) String input,

                        @RequestParam(name = "ack", required = false)
                        @Parameter(
                                        description = """
                                                        Type of acknowledgment: 997, 999, or CONTRL
                                                        """
                        ) String ack,

                        @RequestHeader(HttpHeaders.CONTENT_TYPE) String contentType

        );



        /**
         * The GET variant has no body, so input is required and a request without it is rejected
         * with 400 before the method runs. The ack parameter is bound to the Java argument ackType
         * but keeps the query name ack, as in the POST variant. A missing Accept header is
         * supplied as text/plain, which is in the produces list.
         */
        @Operation(
                        summary = "Create EDI acknowledgments for EDI input",
                        tags = "Acknowledge",
                        description = """
                                        Parses EDI input and produces EDI acknowledgements
                                        without model-based compliance checking.
                                        This can be used to acknowledge receipt.

                                        For X12 interchanges, the acknowledgment is generated as a 997 or 999 transaction;
                                        for EDIFACT, a CONTRL message is produced.
                                        """                        
        )

        @GetMapping(value = "acknowledge", 
                        produces = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"}

        )
        ResponseEntity<String> acknowledge(@RequestParam(name = "input") @Parameter(description = "Path to EDI input")
                                                        String input,
                        @RequestParam(name = "ack", required = false)
                        @Parameter(
                                        description = """
                                                        Type of acknowledgment: 997, 999, or CONTRL
                                                        """
                        ) String ackType,

                        @RequestHeader(value = HttpHeaders.ACCEPT, required = false, defaultValue = MediaType.TEXT_PLAIN_VALUE) String accept);

}   // interface AckInterface
