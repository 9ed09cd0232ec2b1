/*
 * Serves two admin endpoints whose HTTP mappings come from the implemented interface. One returns
 * the EDI service's model listing as HTML, and the other builds an HTML page of metrics. Each call
 * runs inside a metrics session from Controller.start, and any exception becomes a 500 response
 * whose body is only the exception message.
 */
package taldelin.rest.controller;

import taldelin.AbstractEdiService;
import taldelin.Util;
import taldelin.rest.controller.interfaces.AdminInterface;

import com.berryworks.jquantify.util.Format;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

/**
 * API methods to get general information about the TaldeLin API
 */

@RestController
public class AdminController implements AdminInterface {

  private static final Logger logger = LoggerFactory.getLogger(AdminController.class);
  /**
   * Each controller instance fetches the service once, through the static accessor.
   */
  private final AbstractEdiService ediService = AbstractEdiService.getEdiService();

  @Override
  public ResponseEntity<String> listModels() {

    // The session closes when the try block exits, including on return, which ends this call's
    // timing.
    try (AutoCloseable m = Controller.start("list EDI models")) {
      return ResponseEntity.ok()
          .contentType(MediaType.TEXT_HTML)
          .body(ediService.listModels());
    } catch (Exception e) {
      return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }


  @Override
  public ResponseEntity<String> viewMetrics() {
    try (AutoCloseable m = Controller.start("view metrics")) {
      String prefix = Util.getResourceAsString("ui/metrics.html");
      String rawTable = Format.asHtmlTable();
      // The appended tags close a div, the body and the html element, so the page resource must
      // leave exactly those open.
      String html = prefix + rawTable + "</div></body></html>";
      return ResponseEntity.ok()
          .contentType(MediaType.TEXT_HTML)
          .body(html);
    } catch (Exception e) {
      return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }
}
