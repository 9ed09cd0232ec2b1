/*
 * Declares the JSONata endpoints under jsonata/: POST jsonata/queries/{name} registers query text
 * sent as text/plain, GET jsonata/queries lists what is registered, and POST jsonata/transformJson
 * applies a registered query, chosen by the query parameter, to a JSON body. A name must be
 * registered before a transform can find it.
 */
package taldelin.rest.controller.interfaces;

import taldelin.jsonata.JsonataQuery;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

public interface JsonataInterface {

        /**
         * The path segment becomes the registration name, and the body is required, so a POST
         * without query text is rejected with 400 before the method runs.
         */
        @Operation(
                summary = "Register a JSONata query",
                tags = "JSONata integration",
                description = """
                                Returns a list of JSONata queries currently installed.
                                """
        )
        @PostMapping(value = "jsonata/queries/{name}",
                        consumes = {MediaType.TEXT_PLAIN_VALUE},
                        produces = {MediaType.APPLICATION_JSON_VALUE}
        )
        ResponseEntity<JsonataQuery> registerJsonataQuery(
                        @PathVariable String name, @RequestBody(required = true) String queryText);

        /**
         * Returns the registered queries as a JSON object keyed by name.
         */
        @Operation(
                summary = "List registered JSONata queries",
                tags = "JSONata integration",
                description = """
                                Returns a list of JSONata queries currently registered.
                                """
        )

        @GetMapping(value = "jsonata/queries",
                        produces = {MediaType.APPLICATION_JSON_VALUE}
        )
        ResponseEntity<Map<String, JsonataQuery>> listJsonataQueries();

        /**
         * Both the JSON body and the query parameter are required, and a body sent with any
         * Content-Type other than application/json is answered 415 by Spring.
         */
        @Operation(
                summary = "Transform JSON using a JSONata query",
                tags = "JSONata integration",
                description = "Returns transformed JSON"
        )
        @PostMapping(value = "jsonata/transformJson",
                        consumes = {MediaType.APPLICATION_JSON_VALUE},
                        produces = {MediaType.APPLICATION_JSON_VALUE}
        )
        ResponseEntity<String> transformJson(@RequestBody(required = true) String jsonInput,
                                                @RequestParam(name = "query", required = true)
                                                        @Parameter(description = "Name of the registered JSONata query") String queryName);       

}
