/*
 * Declares the Spring MVC endpoints that convert EDI to JSON or XML and back, with OpenAPI
 * annotations that document each one. The implementing controller inherits the mappings, parameter
 * binding and content negotiation, so only the method bodies live there. EDI arrives either as the
 * request body or through the input parameter, which names a path. The Accept header selects JSON
 * or XML output and defaults to JSON when the client sends none.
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

public interface TransformInterface {

    /**
     * Body and input are both optional, so a request may carry either one or neither, and the
     * method must handle both being null. If formatted is omitted, Spring binds the primitive
     * boolean as false instead of failing. A missing Accept header arrives as application/json. An
     * Accept that matches neither JSON nor XML is rejected with 406 before the method runs.
     */
    @Operation(
            summary = "Transform EDI input to JSON or XML",
            description = """
                    Transforms the EDI input into JSON by default, or into XML if requested via the Accept header.
                    
                    The output uses a native JSON or XML structure designed for convenient integration with most applications.
                    Alternative JSON formats may be provided upon request.
                    """,
            tags = {"Transform from EDI"}
    )
    @PostMapping(
            value = "transformFromEdi",
            consumes = {MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12", "application/EDI-X12", "application/edi"},
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    ResponseEntity<String> transformFromEdi(
            @RequestBody(required = false) String edi,
            @RequestParam(name = "input", required = false)
            @Parameter(description = """
                    Path to EDI. If omitted, the input EDI is taken from the request body.
                    """)
            String input,
            @RequestParam(name = "formatted", required = false)
            @Parameter(description = """
                    The JSON or XML response should be formatted for human readability.
                    """)
            boolean formatted,
            @RequestHeader(value = HttpHeaders.ACCEPT, required = false, defaultValue = MediaType.APPLICATION_JSON_VALUE)
            String accept);

    /**
     * Unlike transformFromEdi, both the body and query are required here, so Spring answers 400
     * when either is missing. The query value is the name JsonataService registers a query under,
     * which is the query file's name without .jsonata; for example, orders.jsonata is called with
     * query=orders.
     */
    @Operation(
            summary = "Transform EDI input to JSON and then apply JSONata transformation",
            tags = {"Transform from EDI"}
    )
    @PostMapping(
            value = "transformFromEdi/jsonata",
            consumes = {MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12", "application/EDI-X12", "application/edi"},
            produces = {MediaType.APPLICATION_JSON_VALUE}
    )
    ResponseEntity<String> transformFromEdiThenJsonata(
            @RequestBody(required = true) String edi,
            @RequestParam(name = "query", required = true)
            @Parameter(description = "Name of the registered JSONata query")
            String query);


    /**
     * The GET variant has no body, so input is the only source of EDI. It is required by default,
     * and a request without it gets 400. It shares its path with the POST mapping, and the HTTP
     * method decides which one runs.
     */
    @Operation(
            summary = "Transform EDI input to JSON or XML",
            description = """
                    Transforms the EDI input into JSON by default, or into XML if requested via the Accept header.
                    
                    The output uses a native JSON or XML structure designed for convenient integration with most applications.
                    Alternative JSON formats may be provided upon request.
                    """,
            tags = {"Transform from EDI"}
    )
    @GetMapping(
            value = "transformFromEdi",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    ResponseEntity<String> transformFromEdi(
            @RequestParam(name = "input")
            @Parameter(description = """
                    Path to EDI. If omitted, the input EDI is taken from the request body.
                    """)
            String input,
            @RequestHeader(value = HttpHeaders.ACCEPT, required = false, defaultValue = MediaType.APPLICATION_JSON_VALUE)
            String accept);


    /**
     * The consumes list admits only JSON and XML, so other content types get 415. The required
     * Content-Type header passed to the method will therefore name one of those two, possibly with
     * parameters such as a charset.
     */
    @Operation(
            summary = "Produce EDI output from JSON or XML",
            description = """
                    Performs the reverse transformation from JSON or XML back into EDI format.
                    
                    The input must be provided in the same native JSON or XML structure used when transforming from EDI.
                    The operation produces a valid EDI interchange as output.
                    """,
            tags = {"Transform to EDI"}
    )
    @PostMapping(
            value = "transformToEdi",
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE},
            produces = {MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12", "application/EDI-X12", "application/edi"}
    )
    ResponseEntity<String> transformToEdi(
            @RequestBody
            String body,
            @RequestHeader(HttpHeaders.CONTENT_TYPE)
            String contentType);

}
