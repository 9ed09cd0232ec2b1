/*
 * Declares endpoints for inspecting EDI rather than converting it, returning HTML pages or a JSON
 * summary. A browser flow runs from a selector page to a multipart upload. The scan endpoint, like
 * the transform endpoints, takes EDI from the body or from a path given in input.
 */
package taldelin.rest.controller.interfaces;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

public interface ViewInterface {

    @Operation(
            summary = "Provides a file selector for uploading EDI for viewing",
            tags = {"View EDI"}
    )
    @GetMapping(
            value = "view/select",
            produces = MediaType.TEXT_HTML_VALUE
    )
    String viewSelector();

    /**
     * The multipart part must be named file and is required, so an upload without it gets 400. Any
     * exception the implementation throws propagates to Spring's error handling, since none is
     * mapped here.
     */
    @Operation(
            summary = "View the segments of an EDI interchange as an HTML page",
            tags = {"View EDI"}
    )
    @PostMapping(
            value = "view/uploaded",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.TEXT_HTML_VALUE
    )
    String uploadAndView(@RequestParam("file") MultipartFile file) throws Exception;



    /**
     * Body and input are optional, so either may be null. Accept defaults to JSON when absent, and
     * produces allows JSON or HTML. A client preferring text/html can therefore receive the HTML
     * report, while other clients get JSON.
     */
    @Operation(
            summary = "Scans EDI to summarize the interchanges, functional groups, and transactions",
            description = """
                    Generates a summary report of the EDI content,
                    including key details such as sender and receiver addresses, control numbers,
                    transaction types, versions, dates, and times.
                    
                    The report is returned in the response body, available in either JSON or HTML format.
                    """,
            tags = {"View EDI"}
    )
    @PostMapping(
            value = "scan",
            consumes = {MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12", "application/EDI-X12", "application/edi"},
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_HTML_VALUE}
    )
    ResponseEntity<String> scanEdi(@RequestBody(required = false)
                                   String edi,
                                   @RequestParam(required = false)
                                   @Parameter(description = """
                                           Path to EDI to be scanned. If omitted, the input EDI is taken from the request body.
                                           """)
                                   String input,
                                   @RequestHeader(value = "Accept", required = false, defaultValue = MediaType.APPLICATION_JSON_VALUE)
                                   String accept);

}
