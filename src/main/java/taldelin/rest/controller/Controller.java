package taldelin.rest.controller;

import taldelin.AbstractEdiService;
import taldelin.SplitResult;
import taldelin.Util;
import taldelin.exception.CommunityEditionException;
import taldelin.exception.EdiProcessingException;
import taldelin.exception.InvalidEdiException;
import taldelin.exception.InvalidJsonataQueryException;
import taldelin.exception.LicenseException;
import taldelin.rest.controller.interfaces.AckInterface;
import taldelin.rest.controller.interfaces.HealthCareInterface;
import taldelin.rest.controller.interfaces.NewFeaturesInterface;
import taldelin.rest.controller.interfaces.SampleInterface;
import taldelin.rest.controller.interfaces.SplitInterface;
import taldelin.rest.controller.interfaces.SupplyChainInterface;
import taldelin.rest.controller.interfaces.TransformInterface;
import taldelin.rest.controller.interfaces.ValidateInterface;

import com.berryworks.jquantify.MetricRepository;
import com.berryworks.jquantify.SessionCounter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

import static taldelin.TraceUtilForProject.trace;
import static taldelin.rest.controller.ViewController.escapeJson;
import static java.lang.String.format;
import static java.lang.System.lineSeparator;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.http.MediaType.APPLICATION_XML;
import static org.springframework.http.MediaType.TEXT_HTML;
import static org.springframework.http.MediaType.TEXT_PLAIN;

/**
 * API methods that return <em>response</em> entities for the various endpoints
 */

@RestController
@DependsOn("taldelinPropertiesAdapter")
public class Controller implements
    TransformInterface,
    SplitInterface, ValidateInterface, AckInterface,
    HealthCareInterface,
    SupplyChainInterface,
    SampleInterface, NewFeaturesInterface {

  private static final Logger logger = LoggerFactory.getLogger(Controller.class);
  private final AbstractEdiService ediService;
  private static final AtomicInteger functionCounter = new AtomicInteger();

  protected enum form {
    EDI_AS_XML,
    EDI_AS_JSON
  }

  public Controller(@Value("${app.version}") String version) {
    trace("Constructing Controller via Spring");
    ediService = AbstractEdiService.getEdiService();
    try {
      String banner = Util.getResourceAsString("banner.txt");
      logger.info(banner);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    logger.info("TaldeLin API version " + version);
    logger.info(ediService.getLicenseInfo());
  }

  @Override
  public ResponseEntity<String> transformFromEdi(String edi, String inputPath, boolean formatted, String acceptHeader) {
    if (acceptHeader.contains("xml")) {
      return ediToXml(edi, inputPath);
    } else {
      return ediToJson(edi, inputPath, formatted);
    }
  }

  /**
   * Transform the given EDI to JSON,
   * then transform the JSON using the named JSONata query.
   *
   * @param edi       the EDI to convert
   * @param queryName the name of the query specifying the transform
   * @return the ResponseEntity including the JSON document or an error
   */
  @Override
  public ResponseEntity<String> transformFromEdiThenJsonata(String edi, String queryName) {
    try (AutoCloseable m = start("EDI → JSON → JSONata")) {
      HttpStatus errorStatus = INTERNAL_SERVER_ERROR;
      final String errorPrefix = "{\"error\": \"";

      final String responseBody;
      try {
        responseBody = ediService.ediToJsonata(edi, queryName);
      } catch (Exception e) {
        String message = e.getMessage();

        if (e instanceof InvalidEdiException || e instanceof InvalidJsonataQueryException) {
          errorStatus = HttpStatus.BAD_REQUEST;
        } else if (e instanceof LicenseException) {
          errorStatus = HttpStatus.FORBIDDEN;
        } else {
          Throwable cause = e.getCause();
          if (cause != null && cause instanceof InvalidEdiException) {
            errorStatus = HttpStatus.BAD_REQUEST;
            message = cause.getMessage();
          }
        }
        return ResponseEntity.status(errorStatus)
            .contentType(APPLICATION_JSON)
            .body(errorPrefix + escapeJson(String.valueOf(message)) + "\"}");
      }
      final HttpStatus status = responseBody.startsWith(errorPrefix) ? errorStatus : OK;

      return ResponseEntity.status(status)
          .contentType(APPLICATION_JSON)
          .body(responseBody);
    } catch (Exception e) {
      return new ResponseEntity<>(e.getMessage(), INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Transform the file specified to JSON, or to XML if the Accept header asks for it.
   *
   * @param inputPath    the file to transform
   * @param acceptHeader the Accept header
   * @return the ResponseEntity including the transformed document or an error
   */
  @Override
  public ResponseEntity<String> transformFromEdi(String inputPath, String acceptHeader) {
    return transformFromEdi(null, inputPath, false, acceptHeader);
  }


  /**
   * Endpoint handler processing JSON or XML and generating an EDI X12 message.
   *
   * @param jsonOrXml   the JSON or XML document to transform
   * @param contentType the Content-Type header
   * @return the HTTP response including the EDI X12 document
   */

  @Override
  public ResponseEntity<String> transformToEdi(String jsonOrXml, String contentType) {
    HttpStatus errorStatus = INTERNAL_SERVER_ERROR;
    final String errorPrefix = "{\"error\": \"";

    String responseBody;

    try (AutoCloseable m = start("JSON/XML → EDI");
        Reader r = new StringReader(jsonOrXml);
        Writer w = new StringWriter()) {

      if (contentType.contains("json")) {
        ediService.jsonToEdi(r, w);
      } else if (contentType.contains("xml")) {
        ediService.xmlToEdi(r, w);
      } else {
        throw new EdiProcessingException("Content type must be JSON or XML");
      }
      responseBody = w.toString();
    } catch (CommunityEditionException | LicenseException | InvalidEdiException e) {
      errorStatus = chooseHttpStatus(e);
      responseBody = errorPrefix + escapeJson(String.valueOf(e.getMessage())) + "\"}";
    } catch (Exception e) {
      String message = e.getMessage();
      Throwable cause = e.getCause();

      if (cause instanceof InvalidEdiException) {
        errorStatus = HttpStatus.BAD_REQUEST;
        message = cause.getMessage();
      }
      responseBody = errorPrefix + escapeJson(String.valueOf(message)) + "\"}";
    }
    final HttpStatus status = responseBody.startsWith(errorPrefix) ? errorStatus : OK;
    return ResponseEntity.status(status).body(responseBody);
  }

  /**
   * Endpoint handler getting a <strong>837 response (277)</strong> from a <strong>837 claim</strong>
   *
   * @param edi              the inline EDI claim or null if a path to a file containing the EDI claim will be given
   * @param inputPath        the path to a file containing the EDI claim to process or null if an inline claim is given
   * @param supplementalData supplemental data for the response (may be null)
   * @return the HTTP response including the EDI X12 response document
   */

  @Override
  public ResponseEntity<String> respondTo837With277(String edi, String inputPath, String supplementalData) {
    try (AutoCloseable m = start("837 → 277")) {

      boolean ediTextIsProvided = Util.isPresent(edi);
      boolean ediFileIsProvided = Util.isPresent(inputPath);

      if (!ediTextIsProvided && !ediFileIsProvided) {
        return ResponseEntity.status(BAD_REQUEST)
            .contentType(APPLICATION_JSON)
            .body("{\"error\": \"respondTo837With277() with neither EDI text nor input path\"}\n");
      }

      HttpStatus errorStatus = INTERNAL_SERVER_ERROR;
      final String errorPrefix = "{\"error\": \"";

      String responseBody;

      try {
        responseBody = ediService.x837To277(edi, inputPath, supplementalData);
      } catch (CommunityEditionException | LicenseException | InvalidEdiException e) {
        errorStatus = chooseHttpStatus(e);
        responseBody = errorPrefix + escapeJson(String.valueOf(e.getMessage())) + "\"}";
      } catch (Exception e) {
        String message = e.getMessage();
        Throwable cause = e.getCause();

        if (cause != null && cause instanceof InvalidEdiException) {
          errorStatus = chooseHttpStatus(cause);
          message = cause.getMessage();
        }

        responseBody = errorPrefix + escapeJson(String.valueOf(message)) + "\"}";
      }

      final HttpStatus status = responseBody.startsWith(errorPrefix) ? errorStatus : OK;

      return ResponseEntity.status(status).contentType(TEXT_PLAIN).body(responseBody);
    } catch (Exception e) {
      return new ResponseEntity<>(e.getMessage(), INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Endpoint handler getting an <strong>850 response (855)</strong> from an <strong>850 Order</strong>
   *
   * @param edi              the inline EDI order or null if a path to a file containing the EDI order will be given
   * @param inputPath        the path to a file containing the EDI order to process or null if an inline order is given
   * @param supplementalData supplemental data for the response (may be null)
   * @return the HTTP response including the EDI X12 response document
   */

  @Override
  public ResponseEntity<String> respondTo850With855(String edi, String inputPath, String supplementalData) {
    try (AutoCloseable m = start("850 → 855")) {

      boolean ediTextIsProvided = Util.isPresent(edi);
      boolean ediFileIsProvided = Util.isPresent(inputPath);

      if (!ediTextIsProvided && !ediFileIsProvided) {
        return ResponseEntity.status(BAD_REQUEST)
            .contentType(APPLICATION_JSON)
            .body("{\"error\": \"respondTo850With855() with neither EDI text nor input path\"}\n");
      }

      HttpStatus errorStatus = INTERNAL_SERVER_ERROR;
      final String errorPrefix = "{\"error\": \"";

      String responseBody;
      try {
        responseBody = ediService.x850To855(edi, inputPath, supplementalData);
      } catch (CommunityEditionException | LicenseException | InvalidEdiException e) {
        errorStatus = chooseHttpStatus(e);
        responseBody = errorPrefix + escapeJson(String.valueOf(e.getMessage())) + "\"}";
      } catch (Exception e) {
        String message = e.getMessage();
        Throwable cause = e.getCause();

        if (cause != null && cause instanceof InvalidEdiException) {
          errorStatus = chooseHttpStatus(cause);
          message = cause.getMessage();
        }

        responseBody = errorPrefix + escapeJson(String.valueOf(message)) + "\"}";
      }

      final HttpStatus status = responseBody.startsWith(errorPrefix) ? errorStatus : OK;
      return ResponseEntity.status(status).contentType(TEXT_PLAIN).body(responseBody);
    } catch (Exception e) {
      return new ResponseEntity<>(e.getMessage(), INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Split either the inline EDI or the file specified to the given output directory using the given naming pattern.
   * <p>JSON output includes the file names for each interchange</p>
   *
   * @param edi             the inline EDI to split
   * @param input           the source file to split
   * @param namingPattern   the pattern for the naming of the split files
   * @param outputDirectory the target directory for the split files
   * @return the ResponseEntity including a JSON string listing the names of the split files
   */
  @Override
  public ResponseEntity<String> splitEdi(String edi, String input, String namingPattern, String outputDirectory) {
    try (AutoCloseable m = start("split EDI")) {
      SplitResult splitterResult = ediService.split(edi, input, namingPattern, outputDirectory);

      StringBuilder sb = new StringBuilder();
      sb.append(format("""
              {
                "inputFile": "%s",
                "outputDirectory": "%s",
                "namingPattern": "%s",
                "filesWritten": [
              """,
          input,
          (outputDirectory == null) ? "(default)" : outputDirectory,
          (namingPattern == null) ? "(default)" : namingPattern));

      for (String filename : splitterResult.getInterchanges()) {
        sb.append(format("""
                    "%s",
                """, filename));
      }
      if (sb.charAt(sb.length() - 2) == ',') {
        // Remove final comma
        sb.setCharAt(sb.length() - 2, ' ');
      }
      sb.append("""
                ]
              }
              """);

      String jsonResult = sb.toString();

      return ResponseEntity.ok()
          .contentType(APPLICATION_JSON)
          .body(jsonResult);
    } catch (Throwable e) {
      String jsonResult = format("{\"error\": \"%s\"}", escapeJson(String.valueOf(e.getMessage())));

      return ResponseEntity.status(BAD_REQUEST)
          .contentType(APPLICATION_JSON)
          .body(jsonResult);
    }
  }

  /**
   * Validate EDI given inline or in a file.
   *
   * @param edi          the inline EDI to be validated
   * @param pathToEdi    the file containing the EDI to be validated
   * @param acceptHeader suggesting the type of response requested
   * @return the HTTP response
   */

  @Override
  public ResponseEntity<String> validate(String edi, String pathToEdi, String acceptHeader) {
    HttpStatus errorStatus = INTERNAL_SERVER_ERROR;

    String responseBody;
    try (AutoCloseable m = start("validate EDI")) {
      responseBody = ediService.validate(edi, pathToEdi);
      return ResponseEntity.ok()
          .contentType(TEXT_HTML)
          .body(responseBody);
    } catch (CommunityEditionException | LicenseException | InvalidEdiException e) {
      errorStatus = chooseHttpStatus(e);
      responseBody = format("<error>%s</error>", e.getMessage());
      return ResponseEntity.status(errorStatus)
          .contentType(TEXT_HTML)
          .body(responseBody);
    } catch (Exception e) {
      String message = e.getMessage();
      Throwable cause = e.getCause();

      if (cause != null && cause instanceof InvalidEdiException) {
        errorStatus = chooseHttpStatus(cause);
        message = cause.getMessage();
      }

      responseBody = message;
      return ResponseEntity.status(errorStatus)
          .contentType(TEXT_PLAIN)
          .body(responseBody);
    }
  }

  @Override
  public ResponseEntity<String> validate(String pathToEdi) {
    return validate(null, pathToEdi, TEXT_HTML.toString());
  }

  /**
   * Validate the EDI given inline or in a file and, if it is valid, transform it to JSON.
   * Otherwise the validation report is returned as plain text.
   *
   * @param edi          the inline EDI
   * @param input        the file containing the EDI
   * @param acceptHeader suggesting the type of response requested
   * @return the ResponseEntity including the JSON document or the validation report
   */

  @Override
  public ResponseEntity<String> validateAndTransform(String edi, String input, String acceptHeader) {
    try (AutoCloseable m = start("EDI → validate → JSON");
        StringWriter reportWriter = new StringWriter()) {

      String report = "";
      String json = ediService.validateAndTransform(edi, input, reportWriter);
      boolean success;

      if (Util.isPresent(json)) {
        success = true;
      } else {
        report = reportWriter.toString();
        success = false;
      }

      return success ?
          ResponseEntity.status(OK).contentType(APPLICATION_JSON).body(json) :
          ResponseEntity.status(OK).contentType(TEXT_PLAIN).body(report);

    } catch (IOException e) {
      return ResponseEntity.status(BAD_REQUEST)
          .contentType(TEXT_PLAIN)
          .body(format("<error>%s</error>", e.getMessage()));
    } catch (InvalidEdiException e) {
      return ResponseEntity.status(BAD_REQUEST)
          .contentType(TEXT_PLAIN)
          .body(format("<error>%s</error>", e.getMessage()));
    } catch (Exception e) {
      return new ResponseEntity<>(e.getMessage(), INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Generate an acknowledgment for the given EDI.
   *
   * @param edi         the inline EDI to be acknowledged
   * @param pathToEdi   the file containing the EDI to be acknowledged
   * @param ackType     (optional) type of acknowledgment
   * @param contentType suggesting the type of response requested
   * @return the EDI X12 response document within the HTTP response
   */

  @Override
  public ResponseEntity<String> acknowledge(String edi, String pathToEdi, String ackType, String contentType) {
    String message = "acknowledge" + (Util.isPresent(ackType) ? " with " + ackType : "");
    trace(message);
    try (AutoCloseable m = start("EDI → acknowledge → EDI")) {
      return ResponseEntity.ok()
          .contentType(TEXT_PLAIN)
          .body(ediService.acknowledge(edi, pathToEdi, ackType));
    } catch (IOException e) {
      return ResponseEntity.status(BAD_REQUEST)
          .contentType(TEXT_PLAIN)
          .body(format("<error>%s</error>", e.getMessage()));
    } catch (InvalidEdiException e) {
      return ResponseEntity.status(BAD_REQUEST)
          .contentType(TEXT_PLAIN)
          .body(format("<error>%s</error>", e.getMessage()));
    } catch (Exception e) {
      return new ResponseEntity<>(e.getMessage(), INTERNAL_SERVER_ERROR);
    }
  }

  @Override
  public ResponseEntity<String> acknowledge(String pathToEdi, String ackType, String acceptHeader) {
    return acknowledge(null, pathToEdi, ackType, acceptHeader);
  }

  @Override
  public ResponseEntity<String> route(String edi, String input, String namingPattern, String outputDirectory) {
    return null;
  }

  /**
   * Not implemented; always returns null.
   *
   * @param jsonOrXml   the JSON or XML to transform
   * @param contentType the Content-Type header
   * @return null
   */

  @Override
  public ResponseEntity<String> mapJsonToEdi(String jsonOrXml, String contentType) {
    return null;
  }

  /**
   * Generate a sample EDI message for a document type and perhaps version
   *
   * @param docType      the document type
   * @param version      optional version
   * @param acceptHeader suggesting the type of response requested
   * @return the sample EDI X12 message
   */
  @Override
  public ResponseEntity<String> sample(String docType, String version, String acceptHeader) {
    try (AutoCloseable m = start("EDI model → EDI sample")) {
      String responseBody = ediService.createSample(docType, version);
      return ResponseEntity.ok()
          .contentType(TEXT_PLAIN)
          .body(responseBody);
    } catch (Exception e) {
      return ResponseEntity.status(BAD_REQUEST)
          .contentType(TEXT_PLAIN)
          .body(format("Error: %s", e.getMessage()));
    }
  }

  /**
   * Return JSON representing either the EDI provided on a POST body or found at the given file path.
   *
   * @param edi       the EDI to convert (could be null if an input path is specified)
   * @param inputPath the path for an input EDI file to convert (could be null if input EDI is on POST body)
   * @param formatted flag controlling JSON formatting
   * @return the ResponseEntity including the JSON document or an error
   */
  private ResponseEntity<String> ediToJson(String edi, String inputPath, boolean formatted) {
    try (AutoCloseable m = start("EDI → JSON")) {

      boolean ediTextIsProvided = Util.isPresent(edi);
      boolean ediFileIsProvided = Util.isPresent(inputPath);

      if (!ediTextIsProvided && !ediFileIsProvided) {
        return ResponseEntity.status(BAD_REQUEST)
            .contentType(APPLICATION_JSON)
            .body("{\"error\": \"ediToJson() with neither EDI text nor input path\"}\n");
      }

      HttpStatus errorStatus = INTERNAL_SERVER_ERROR;
      final String errorPrefix = "{\"error\": \"";

      String responseBody;
      try {
        responseBody = ediService.ediToJson(edi, inputPath, formatted);
      } catch (InvalidEdiException e) {
        errorStatus = HttpStatus.BAD_REQUEST;
        responseBody = errorPrefix + escapeJson(String.valueOf(e.getMessage())) + "\"}";
      } catch (LicenseException e) {
        errorStatus = HttpStatus.UNAUTHORIZED;
        responseBody = errorPrefix + escapeJson(String.valueOf(e.getMessage())) + "\"}";
      } catch (Exception e) {
        String message = e.getMessage();
        Throwable cause = e.getCause();

        if (cause instanceof InvalidEdiException) {
          errorStatus = HttpStatus.BAD_REQUEST;
          message = cause.getMessage();
        }
        responseBody = errorPrefix + escapeJson(String.valueOf(message)) + "\"}";
      }
      final HttpStatus status = responseBody.startsWith(errorPrefix) ? errorStatus : OK;

      return ResponseEntity.status(status)
          .contentType(APPLICATION_JSON)
          .body(responseBody);
    } catch (Exception e) {
      return new ResponseEntity<>(e.getMessage(), INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Return XML representing either the EDI provided on a POST body or found at the given file path.
   *
   * @param edi       the EDI to convert (could be null if an input path is specified)
   * @param inputPath the path for an input EDI file to convert (could be null if input EDI is on POST body)
   * @return the ResponseEntity including the XML document or an error
   */
  private ResponseEntity<String> ediToXml(String edi, String inputPath) {

    HttpStatus errorStatus = INTERNAL_SERVER_ERROR;
    final String errorPrefix = "{\"error\": \"";

    String responseBody;
    try {
      responseBody = ediService.ediToXml(edi, inputPath);
    } catch (Exception e) {
      String message = e.getMessage();

      if (e instanceof InvalidEdiException) {
        errorStatus = HttpStatus.BAD_REQUEST;
      } else if (e instanceof LicenseException) {
        errorStatus = HttpStatus.FORBIDDEN;
      } else {
        Throwable cause = e.getCause();
        if (cause != null && cause instanceof InvalidEdiException) {
          errorStatus = HttpStatus.BAD_REQUEST;
          message = cause.getMessage();
        }
      }

      responseBody = errorPrefix + escapeJson(String.valueOf(message)) + "\"}";
    }
    final HttpStatus status = responseBody.startsWith(errorPrefix) ? errorStatus : OK;

    return ResponseEntity.status(status)
        .contentType(status == OK ? APPLICATION_XML : APPLICATION_JSON)
        .body(responseBody);
  }

  private HttpStatus chooseHttpStatus(Throwable e) {
    if (e instanceof CommunityEditionException) return HttpStatus.FORBIDDEN;
    if (e instanceof LicenseException) return HttpStatus.UNAUTHORIZED;
    if (e instanceof InvalidEdiException) return HttpStatus.BAD_REQUEST;
    return INTERNAL_SERVER_ERROR;
  }

  /**
   * Start TaldeLin metrics for one API function.
   * Every tenth call, starting with the first, logs a summary of all metrics.
   *
   * @param metricName simple name of the function being invoked
   * @return an AutoCloseable session suitable for a try-with-resources statement
   */

  static AutoCloseable start(String metricName) {
    if (functionCounter.getAndIncrement() % 10 == 0) {
      StringBuilder sb = new StringBuilder("Metric,count,duration(ms),peak concurrency");
      sb.append(lineSeparator());
      List<String> names = new ArrayList<>(MetricRepository.instance().getLabels());
      Collections.sort(names);
      for (String name : names) {
        SessionCounter sc = SessionCounter.getSessionCounter(name);
        sb.append(name)
            .append(",")
            .append(sc.getCount())
            .append(",")
            .append(sc.getSessionTimeMean())
            .append(",")
            .append(sc.getPeakConcurrency())
            .append(lineSeparator());
      }
      logger.info(sb.toString());
    }

    return SessionCounter.getSessionCounter(metricName).autoCloseableStart();
  }
}
