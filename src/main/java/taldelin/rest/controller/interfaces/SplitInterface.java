/*
 * Declares the split endpoint, POST split, documented as taking a multi-transaction EDI
 * interchange and writing each transaction to its own single-transaction interchange file. The EDI
 * comes from the request body or from a file path in input, and the caller steers file naming and
 * placement with namingPattern and outputDirectory. All four inputs are optional at the Spring
 * level, so a request supplying no EDI reaches the implementation, which must decide how to
 * respond.
 */
package taldelin.rest.controller.interfaces;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring applies these mapping and parameter annotations to the implementing controller's method,
 * so the route, the binding rules and the documentation all live here.
 */
public interface SplitInterface {
        /**
         * Per the description, enveloping is copied from the input and only the group's
         * transaction count changes; for example, a group of three transactions yields three files
         * whose group counts each read one. With the default pattern split-0000.edi the files are
         * split-0001.edi, split-0002.edi and so on, the run of at least four zeros taking the
         * sequence number. The documented 200 report, 400 and 500 codes shape the OpenAPI page
         * only and do not make Spring return them. Parameter names come from the Java names, and
         * an outputDirectory sent as %2Fdata%2Fsplit arrives as /data/split after decoding.
         */
        @Operation(
                summary = "Split multi-transaction EDI interchanges into a series of equivalent single transaction interchanges",
                tags = "Split EDI",
                description = """
                                An EDI interchange containing multiple transactions is split into a series of
                                interchanges containing only a single transaction.
                                Each interchange is written to a file having a name formed according to
                                a namingPattern and placed in an outputDirectory.
                                The interchange and functional group enveloping is preserved from the EDI input,
                                except that the functional group transaction count is adjusted appropriately.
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
        @PostMapping(value = "split",
                        consumes = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/EDI-X12","application/edi"},
                        produces = {MediaType.APPLICATION_JSON_VALUE}
        )
        ResponseEntity<String> splitEdi(
                        @RequestBody(required = false) String body,   // simple string body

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
                                                                        The default is split-0000.edi. Using this an example, the produced split files will be named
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
        );   // splitEdi
        
}   // interface SplitInterface
