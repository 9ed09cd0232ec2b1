/*
 * Declares the compliance-check endpoints that validate EDI against an X12 or EDIFACT model, with
 * OpenAPI annotations for Swagger. As in the transform endpoints, EDI comes from the request body
 * or from a path given in input. Every mapping here produces plain text only.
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

public interface ValidateInterface {


    /**
     * Body and input are both optional, so the method must handle either being null. Accept
     * defaults to text/plain when absent. Since produces lists only text/plain, a client that
     * accepts only JSON or XML is rejected with 406 before the method runs.
     */
    @Operation(
            summary = "Validate EDI for compliance to an EDI Model",
            description = """
                    Validates an EDI document for compliance with X12 or EDIFACT standards based on the corresponding EDI model.
                    The operation produces both a detailed compliance report and an EDI acknowledgment
                    identifying any validation errors.
                    
                    For X12 interchanges, the acknowledgment is generated as a 997 or 999 transaction;
                    for EDIFACT, a CONTRL message is produced.
                    """,
            tags = {"Compliance Check"}
    )
    @PostMapping(
            value = "validate",
            consumes = {MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12", "application/EDI-X12", "application/edi"},
            produces = MediaType.TEXT_PLAIN_VALUE
    )
    ResponseEntity<String> validate(
            @RequestBody(required = false)
            String edi,
            @RequestParam(name = "input", required = false)
            @Parameter(description = """
                    Path to EDI input. If omitted, the input is taken from the request body.
                    """)
            String input,
            @RequestHeader(value = HttpHeaders.ACCEPT, required = false, defaultValue = MediaType.TEXT_PLAIN_VALUE)
            String accept);

    /**
     * In the GET form, input is required by default, and there is no body or Accept parameter. The
     * path is therefore the only input, and a request without it gets 400. It shares its path with
     * the POST validate and differs only by HTTP method.
     */
    @Operation(
            summary = "Validate EDI for compliance to an EDI Model",
            tags = {"Compliance Check"}
    )
    @GetMapping(
            value = "validate",
            produces = MediaType.TEXT_PLAIN_VALUE
    )
    ResponseEntity<String> validate(
            @RequestParam(name = "input")
            @Parameter(description = "Path to EDI input")
            String input);


    /**
     * Binds the same way as POST validate, including the text/plain default for Accept, but is
     * mapped under validate/transformFromEdi. Its declared response media type is text/plain.
     */
    @Operation(
            summary = "Validate EDI and transform to JSON if successful",
            description = """
                    Validates an EDI document for compliance with X12 or EDIFACT standards based on the corresponding EDI model.
                    The operation produces both a detailed compliance report and an EDI acknowledgment
                    identifying any validation errors.
                    
                    For X12 interchanges, the acknowledgment is generated as a 997 or 999 transaction;
                    for EDIFACT, a CONTRL message is produced.
                    """,
            tags = {"Compliance Check"}
    )
    @PostMapping(
            value = "validate/transformFromEdi",
            consumes = {MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12", "application/EDI-X12", "application/edi"},
            produces = MediaType.TEXT_PLAIN_VALUE
    )
    ResponseEntity<String> validateAndTransform(
            @RequestBody(required = false)
            String edi,
            @RequestParam(name = "input", required = false)
            @Parameter(description = """
                    Path to EDI input. If omitted, the input is taken from the request body.
                    """)
            String input,
            @RequestHeader(value = HttpHeaders.ACCEPT, required = false, defaultValue = MediaType.TEXT_PLAIN_VALUE)
            String accept);

}
