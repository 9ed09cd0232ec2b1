/*
 * Declares two endpoints sharing one documentation tag: route, documented as placing each
 * transaction of an interchange into directories chosen by sender, receiver, type and version, and
 * mapJsonToEdi, documented as filling an EDI template with values from a JSON or XML body. The
 * interface fixes the request contract and the OpenAPI text; an implementing controller supplies
 * the work. Both answer POST requests, route with a JSON report and mapJsonToEdi with plain text
 * or an EDI media type.
 */
package taldelin.rest.controller.interfaces;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

public interface NewFeaturesInterface {

        /**
         * The responses list documents 200 with a JSON report of input file, output directory,
         * naming pattern and files written, plus 400 and 500; these annotations shape the
         * generated documentation only and do not make Spring return those codes. The body
         * parameter keeps Spring's default required=true, so a POST without a body is rejected
         * with 400 even when input names a file. The three query parameters take their names from
         * the Java parameter names, so renaming input, namingPattern or outputDirectory changes
         * the public query string. Example: outputDirectory=%2Ftmp arrives in the method as /tmp
         * after URL decoding.
         */
        @Operation(
                summary = "Route transactions by sender, receiver, type, version, etc.",
                tags = "Planned for Future Releases",
                description = """
                                Expand the /split function by placing the individual transactions
                                into hierarchical directories based on configurable combination of
                                sender, receiver, type, and version.
                                """,
                responses = {
                        @ApiResponse(
                                        responseCode = "200",
                                        description = "Successfully split the EDI interchange. Returns JSON with file output details.",
                                        content = @Content(
                                                        mediaType = "application/json",
                                                        schema = @Schema(
                                                                        example = """
                                                                                        {
                                                                                          "inputFile": "/data/invoices.edi",
                                                                                          "outputDirectory": "/data/split",
                                                                                          "namingPattern": "split-0000.edi",
                                                                                          "filesWritten": [
                                                                                            "split-0001.edi",
                                                                                            "split-0002.edi",
                                                                                            "split-0003.edi"
                                                                                          ]
                                                                                        }
                                                                                        """))),
                        @ApiResponse(responseCode = "400", description = "Invalid EDI input or missing parameters"),
                        @ApiResponse(responseCode = "500", description = "Internal error while splitting the EDI file")
                }
        )
        @PostMapping(value = "route",
                        consumes = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"},
                        produces = {MediaType.APPLICATION_JSON_VALUE}
        )
        ResponseEntity<String> route(
                @RequestBody String body,   // simple string body

                // Parameters for EDI input
                @RequestParam(required = false)
                @Parameter(
                        description = """
                            Path to EDI to be split. If omitted, the input EDI is taken from the request body.
                            """)
                String input,

                // Parameter for naming pattern
                @RequestParam(required = false)
                @Parameter(
                        description = """
                                Pattern for naming the split files. The pattern is simply a filename including a sequence
                                of 4 or more 0s indicating where a sequence number is placed to achieve uniqueness.
                                The default is split-0000.edi. Using this an example, the produced split filess will be named
                                split-0001.edi, split-0002.edi, etc.
                                """)
                String namingPattern,

                // Parameter for output directory
                @RequestParam(required = false)
                @Parameter(
                        description = """
                                Path for the directory where split files are to be written.
                                Remember that each / in the path must be percent-encoded;
                                each / is expressed as %2F. For example, instead of outputDirectory=/tmp
                                you should use outputDirectory=%2Ftmp.
                                """)
                String outputDirectory
        ); // route
        

        /**
         * The body may be JSON or XML, and the Content-Type header is passed in as a required
         * argument so the implementation can tell the two formats apart; any other content type is
         * answered 415 by Spring, and a missing header is rejected with 400. The output is plain
         * text or an EDI media type, matched against the Accept header with 406 on no match. Per
         * the description, tagged template elements with no injected value are left empty or
         * defaulted, and a template segment or loop may be repeated once for each element of a
         * JSON array.
         */
        @Operation(
                summary = "Create EDI output by mapping to a template",
                tags = "Planned for Future Releases",
                description = """
                                The static structure and content of your desired EDI output
                                is pre-defined in a template.
                                A template is essentially a sample of the desired EDI
                                with tags for the elements that can have dynamic values.
                                At runtime, those tagged elements may be filled with values
                                from JSON input.
                                Tagged elements that do not receive an injected value
                                are left empty or get a default value in the EDI output.
                                A segment or group of segments ("loop") in the template
                                may be repeated in the EDI output corresponding to JSON arrays.
                                """
        )
        @PostMapping(value = "mapJsonToEdi",
                        consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE},
                        produces = {MediaType.TEXT_PLAIN_VALUE,"application/EDI-X12","application/EDI-X12","application/edi"}
        )ResponseEntity<String> mapJsonToEdi(@RequestBody String body, @RequestHeader(HttpHeaders.CONTENT_TYPE) String contentType);   // mapJsonToEdi

} // interface NewFeaturesInterface
