/*
 * Serves the EDI viewing and scanning endpoints: viewSelector returns a static HTML upload page,
 * uploadAndView decodes an uploaded file and asks the shared EDI service for an HTML view, and
 * scanEdi asks the same service for a scan rendered as HTML or JSON according to the Accept
 * header. Each handler runs inside a Controller.start scope. escapeJson is package-visible so that
 * JsonataController can reuse it for its own JSON error bodies.
 */
package taldelin.rest.controller;

import taldelin.AbstractEdiService;
import taldelin.Util;
import taldelin.exception.InvalidEdiException;
import taldelin.rest.controller.interfaces.ViewInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@RestController
public class ViewController implements ViewInterface {
        private static final Logger logger = LoggerFactory.getLogger(ViewController.class);


        @Override
        public String viewSelector() {
                // Any failure, including an unreadable resource, is rethrown unchecked, so
                // Spring's default error handling builds the response.
                try (var _scope = Controller.start("select EDI file for viewing")) {
                        return Util.getResourceAsString("ui/file-selector.html");
                } catch (Exception e) {
                        throw new RuntimeException(e);
                }   // try-catch
        }   // viewSelector

        /**
         * Uploads the EDI source file and submits it for parsing and format conversion.
         * 
         */
        @Override
        public String uploadAndView(@RequestParam("file") MultipartFile file) throws Exception {
                try (var _scope = Controller.start("EDI file > HTML view")) {
                        // The bytes are decoded as UTF-8 whatever charset the upload declares.
                        String edi = new String(file.getBytes(), StandardCharsets.UTF_8);

                        // The logged length counts the chars of the decoded text, not bytes, so a
                        // file with multi-byte characters reports fewer than its byte size.
                        logger.info("Viewing EDI file " + file.getOriginalFilename() + " with length " + edi.length());

                        // The original filename travels with the text; nothing is caught here, so
                        // failures propagate to Spring's error handling.
                        return AbstractEdiService.getEdiService().view(edi, file.getOriginalFilename());
                }   // try
        }   // uploadAndView

        /**
         * Creates a JSON or HTML scan of the EDI input, depending on the Accept header.
         */
        @Override
        public ResponseEntity<String> scanEdi(String edi, String input, String acceptHeader) {
                boolean htmlRequested = acceptHeader.contains("text/html");
                String metricName = "EDI > scan > " + (htmlRequested ? "HTML" : "JSON");

                // Perform scan safely within metric scope
                String body;
                // The label is, for example, "EDI > scan > HTML" when HTML was requested.
                try (var _scope = Controller.start(metricName)) {
                        body = AbstractEdiService.getEdiService().scan(edi, input, htmlRequested);
                        
                } catch (IOException | InvalidEdiException e) {
                        // Handle known EDI errors
                        if (htmlRequested) {
                                // String.valueOf turns a null message into "null" before escaping,
                                // and HTML escaping keeps a message containing < or & from being
                                // read as markup inside the error element.
                                String htmlBody = String.format("<error>%s</error>", HtmlUtils.htmlEscape(String.valueOf(e.getMessage())));
                                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                                                .contentType(MediaType.TEXT_HTML)
                                                .body(htmlBody);
                        } else {
                                // Same 400 handling as the HTML branch, but the message is escaped
                                // for a JSON string literal instead.
                                String jsonBody = String.format("{\"error\": \"%s\"}", escapeJson(String.valueOf(e.getMessage())));
                                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                                                .contentType(MediaType.APPLICATION_JSON)
                                                .body(jsonBody);
                        }   // if htmlRequested
                } catch (Exception e) {
                        // Handle unexpected errors
                        return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
                }   // try-catch

                // Success path — return 200 OK with computed body
                return ResponseEntity.ok()
                                .contentType(htmlRequested ? MediaType.TEXT_HTML : MediaType.APPLICATION_JSON)
                                .body(body);
        }   // scanEdi

        /**
         * Escapes characters that would break a JSON string literal.
         */
        static String escapeJson(String text) {
                // Backslashes are doubled first; if quotes were handled first, the backslash added
                // before each quote would itself be doubled. Example: a"b\c becomes a\"b\\c. Only
                // these five characters are escaped, and other control characters pass through
                // unchanged.
                return text.replace("\\", "\\\\").replace("\"", "\\\"")
                                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        }   // escapeJson

}   // class ViewController
