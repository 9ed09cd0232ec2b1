/*
 * Exposes JSONata query registration, listing and JSON transformation over HTTP by delegating to
 * the injected JsonataService, which holds the map of registered queries that all three handlers
 * read or fill. A query must first be registered under a name; transformJson later looks it up in
 * that map by the same name and passes its compiled expression to the service. Each handler runs
 * inside a Controller.start scope labelled with the operation and turns any exception into a 500
 * response marked as JSON.
 */
package taldelin.rest.controller;

import taldelin.jsonata.JsonataQuery;
import taldelin.rest.controller.interfaces.JsonataInterface;
import taldelin.rest.service.JsonataService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class JsonataController implements JsonataInterface {
        /**
         * Shared by all handlers; errors are logged together with the exception so the stack trace
         * is kept.
         */
        private static final Logger logger = LoggerFactory.getLogger(JsonataController.class);
        
        /**
         * Single service instance supplied by Spring through the constructor; it owns the query
         * map, so the controller keeps no query state of its own.
         */
        private final JsonataService jsonataService;
        
        public JsonataController(JsonataService jsonataService) {
                this.jsonataService = jsonataService;
        }   // public JsonataController

        @Override
        public ResponseEntity<JsonataQuery> registerJsonataQuery(String name, String queryText) {
                // The scope is a resource of the try, so it is closed before the catch block runs,
                // whether the body returns or throws.
                try (var _scope = Controller.start("register JSONata query")) {
                        JsonataQuery jsonataQuery = new JsonataQuery(name, queryText);
                        jsonataService.register(jsonataQuery);
                        
                        // The compiled flag is read after register, and both outcomes return the
                        // same JsonataQuery object as the body, so the client gets one JSON shape
                        // whether the status is 200 or 400.
                        if (jsonataQuery.isCompiled()) {
                                return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(jsonataQuery);
                        } else {
                                return ResponseEntity.badRequest().contentType(MediaType.APPLICATION_JSON).body(jsonataQuery);
                        }   // if query compiled
                } catch (Exception e) {
                        // Example: name "orders" and an exception with message "bad token" give
                        // "Unable to register JSONata query orders: bad token"; a null message is
                        // formatted as "null".
                        String message = MessageFormat.format("Unable to register JSONata query {0}: {1}", name, e.getMessage());
                        logger.error(message, e);
                        
                        return ResponseEntity.internalServerError()
                                        .contentType(MediaType.APPLICATION_JSON).body(JsonataQuery.createErrorResult(name, queryText, message, e));
                }   // try-catch
        }   // registerJsonataQuery

        @Override
        public ResponseEntity<Map<String, JsonataQuery>> listJsonataQueries() {
                try (var _scope = Controller.start("list JSONata queries")) {
                        // The service's map is returned directly as the body, so the keys of the
                        // JSON object are the names that transformJson looks queries up by.
                        return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(jsonataService.getMap());
                } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        
                        JsonataQuery errorResult = JsonataQuery.createErrorResult("", "", "Unable to list JSONata queries", e);
                        // On failure the body keeps the Map shape of the success case, with a
                        // single entry under the key "error" holding an error result whose name
                        // and text are empty.
                        Map<String, JsonataQuery> result = new HashMap<>();
                        result.put("error", errorResult);
                        return ResponseEntity.internalServerError()
                                        .contentType(MediaType.APPLICATION_JSON).body(result);
                }   // try-catch
                
        }   // listJsonataQueries

        @Override
        public ResponseEntity<String> transformJson(String jsonInput, String queryName) {
                try (var _scope = Controller.start("JSON > JSONata")) {
                        JsonataQuery jsonataQuery = jsonataService.getMap().get(queryName);
                        
                        // An unknown name yields a JSON error object instead of a transform; the
                        // name is escaped so that a quote or backslash in it cannot end the string
                        // literal, e.g. a"b becomes a\"b.
                        String result = (jsonataQuery == null)
                                        ? "{\"error\": \"No registered query found: " + ViewController.escapeJson(queryName) + "\"}"
                                        : jsonataService.transform(jsonInput, jsonataQuery.getCompiledExpression());
                        
                        // The status comes from the same null test as the body, so 400 always goes
                        // with the error object and 200 with the transform result.
                        return ResponseEntity.status(jsonataQuery == null ? HttpStatus.BAD_REQUEST : HttpStatus.OK)
                                        .contentType(MediaType.APPLICATION_JSON).body(result);
                } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        return ResponseEntity.internalServerError()
                                        .contentType(MediaType.APPLICATION_JSON)
                                        .body("Unable to transform JSON using JSONata query " + queryName + ": " + e.getMessage());
                }   // try-catch
        }   // transformJson

}   // class JsonataController
