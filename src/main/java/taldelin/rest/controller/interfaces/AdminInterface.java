/*
 * Declares two read-only administration endpoints, listModels and metrics, each answering GET with
 * an HTML page built by the implementing controller. Because produces is text/html only, Spring
 * answers 406 to a client whose Accept header excludes HTML.
 */
package taldelin.rest.controller.interfaces;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;

public interface AdminInterface {

        /**
         * Per the description, the listing reflects the YAML model files in the edi-models
         * directory under the application home, one per document type and version.
         */
        @Operation(
                        summary = "List installed EDI models",
                        tags = "Administration",
                        description = """
                                        Returns a list of the EDI models currently installed.

                                        An EDI model defines the structure, compliance rules, and other metadata
                                        or a specific EDI document type and version.
                                        Examples include 850 version 004010 for an X12 Purchase Order
                                        and ORDERS release D96A for an EDIFACT Purchase Order.
                                        Each model is represented by a YAML file
                                        located in the edi-models directory within the application’s home directory.
                                        """
        )
        @GetMapping(value = "listModels", produces = MediaType.TEXT_HTML_VALUE)
        ResponseEntity<String> listModels();

        /**
         * Same HTML-only rule as listModels; the page content is left entirely to the
         * implementation.
         */
        @Operation(
                        summary = "View performance metrics",
                        tags = "Administration",
                        description = """
                                        Returns an HTML page presenting various operational and performance metrics.
                                        """
        )
        @GetMapping(value = "metrics", produces = MediaType.TEXT_HTML_VALUE)
        ResponseEntity<String> viewMetrics();
}   // interface AdminInterface
