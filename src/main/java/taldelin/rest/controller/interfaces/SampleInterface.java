/*
 * Declares the sample-generation endpoint GET sample/{docType}/{version}, which asks the
 * implementation for an EDI interchange holding one generated transaction of that document type
 * and version. Both path segments are required, so a URL missing either one does not match this
 * mapping.
 */
package taldelin.rest.controller.interfaces;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;

public interface SampleInterface {

        /**
         * Examples from the parameter descriptions: sample/850/005010 for X12 and
         * sample/ORDERS/D96A for EDIFACT. The Accept header defaults to text/plain when absent and
         * is passed to the method so the implementation can pick among the three produced types; a
         * client accepting none of them gets 406. Per the description, a model must be installed
         * for the requested pair, and elements with code lists get randomly selected values, so
         * two calls for the same pair may return different content.
         */
        @Operation(
                summary = "Create an EDI sample",
                tags = "Create EDI Samples",
                description = """
                                Creates an EDI interchange containing a sample transaction of the specified type and version.
                                This operation requires a corresponding model definition.
                                
                                The generated sample includes every permitted segment type for each defined loop in the transaction.
                                Each segment contains representative values for all elements,
                                respecting the element’s data type and length constraints.
                                For elements with defined code lists, values are randomly selected from those lists.
                                
                                Where applicable—such as for street names, cities, states, or ZIP codes—realistic but
                                non-identifying values are used.
                                While the result does not resemble an actual business transaction, it provides a valid,
                                standards-compliant EDI example suitable for testing or demonstration purposes
                                without exposing private information.
                                """
        )
        @GetMapping(value = "sample/{docType}/{version}", produces = { MediaType.TEXT_PLAIN_VALUE, "application/EDI-X12","application/edi"})
        ResponseEntity<String> sample(
                @Parameter(description = "EDI document type (e.g., 850, ORDERS)", required = true)
                        @PathVariable("docType") String docType,
                @Parameter(description = "EDI version (e.g., 005010, D96A)", required = true)
                        @PathVariable("version") String version,
                @RequestHeader(value = HttpHeaders.ACCEPT, required = false, defaultValue = MediaType.TEXT_PLAIN_VALUE) String accept
        );   // sample
        
}   // interface SampleInterface
