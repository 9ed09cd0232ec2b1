package taldelin;

import taldelin.config.Config;
import taldelin.exception.EdiProcessingException;
import taldelin.exception.InvalidEdiException;
import taldelin.exception.InvalidJsonataQueryException;
import taldelin.jsonata.JsonataQuery;
import taldelin.jsonata.JsonataServiceInterface;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.web.util.HtmlUtils;

/**
 * The EDI functions, built on the native tree.
 */
public class EdiService extends AbstractEdiService {

  private static final XmlMapper XML = new XmlMapper();

  /**
   * Reads the EDI given inline or in a file, after the licence check.
   */
  private String read(String edi, String inputPath) throws IOException {
    checkLicense();
    if (Util.isPresent(edi)) {
      return edi;
    }
    if (Util.isPresent(inputPath)) {
      return Files.readString(Path.of(inputPath));
    }
    throw new InvalidEdiException("Neither EDI text nor input path");
  }

  private ObjectNode parse(String edi, String inputPath) throws IOException {
    return EdiReader.parse(read(edi, inputPath));
  }

  @Override
  public String ediToJson(String edi, String inputPath, boolean formatted) throws IOException {
    ObjectNode tree = parse(edi, inputPath);
    return formatted ? EdiTree.JSON.writerWithDefaultPrettyPrinter().writeValueAsString(tree)
        : EdiTree.JSON.writeValueAsString(tree);
  }

  @Override
  public String ediToXml(String edi, String inputPath) throws IOException {
    return XML.writer().withRootName("edi").writeValueAsString(parse(edi, inputPath));
  }

  @Override
  public void jsonToEdi(Reader reader, Writer writer) throws IOException {
    checkLicense();
    writer.write(EdiWriter.write(EdiTree.JSON.readTree(reader)));
  }

  @Override
  public void xmlToEdi(Reader reader, Writer writer) throws IOException {
    checkLicense();
    writer.write(EdiWriter.write(XML.readTree(reader)));
  }

  @Override
  public String ediToJsonata(String edi, String queryName) throws IOException {
    JsonataServiceInterface jsonataService = Config.getInstance().getJsonataService();
    JsonataQuery query = jsonataService.getMap().get(queryName);
    if (query == null || !query.isCompiled()) {
      throw new InvalidJsonataQueryException("No registered query that compiles: " + queryName);
    }
    return jsonataService.transform(ediToJson(edi, null, false), query.getCompiledExpression());
  }

  @Override
  public String acknowledge(String edi, String pathToEdi, String ackType) throws IOException {
    List<JsonNode> interchanges = EdiTree.list(parse(edi, pathToEdi), "interchanges");
    return EdiWriter.write(EdiTree.tree(interchanges.stream()
        .map(interchange -> Acknowledger.acknowledge(interchange, ackType, transaction -> List.of())).toList()));
  }

  @Override
  public String listModels() throws IOException {
    StringBuilder sb = new StringBuilder(page("EDI models"))
        .append("<table>\n<tr><th>Standard</th><th>Type</th><th>Version</th><th>Description</th></tr>\n");
    for (EdiModel model : EdiModel.load()) {
      sb.append("<tr><td>").append(escape(model.standard())).append("</td><td>").append(escape(model.type()))
          .append("</td><td>").append(escape(model.version())).append("</td><td>")
          .append(escape(model.description())).append("</td></tr>\n");
    }
    return sb.append("</table>\n</body>\n</html>\n").toString();
  }

  @Override
  public String createSample(String docType, String version) throws IOException {
    checkLicense();
    EdiModel model = EdiModel.find(EdiModel.load(), docType, version);
    if (model == null) {
      throw new EdiProcessingException("No EDI model for " + docType + " " + version);
    }
    return EdiWriter.write(SampleMaker.sample(model));
  }

  @Override
  public String validate(String edi, String pathToEdi) throws IOException {
    return validation(parse(edi, pathToEdi)).report;
  }

  @Override
  public String validateAndTransform(String edi, String input, Writer reportWriter) throws IOException {
    ObjectNode tree = parse(edi, input);
    Validation validation = validation(tree);
    if (validation.errors == 0) {
      return EdiTree.JSON.writeValueAsString(tree);
    }
    reportWriter.write(validation.report);
    return "";
  }

  private record Validation(String report, int errors) {
  }

  /**
   * Validates each transaction against its model and reports the errors, then the acknowledgment that names them.
   */
  private Validation validation(ObjectNode tree) throws IOException {
    List<EdiModel> models = EdiModel.load();
    Map<JsonNode, List<Finding>> modelFindings = new IdentityHashMap<>();
    StringBuilder sb = new StringBuilder(page("Validation report"));
    List<ObjectNode> acknowledgments = new ArrayList<>();
    int errors = 0;
    for (JsonNode interchange : EdiTree.list(tree, "interchanges")) {
      for (JsonNode group : EdiTree.list(interchange, "groups")) {
        for (JsonNode transaction : EdiTree.list(group, "transactions")) {
          JsonNode header = EdiTree.list(transaction, "segments").get(0);
          boolean x12 = EdiTree.id(header).equals("ST");
          String type = EdiTree.element(header, x12 ? 1 : 2);
          String version = x12 ? EdiTree.element(group.path("header"), 8)
              : EdiTree.component(header, 2, 2) + EdiTree.component(header, 2, 3);
          EdiModel model = models.stream().filter(m -> m.type().equals(type) && version.startsWith(m.version()))
              .findFirst().orElse(null);
          modelFindings.put(transaction, model == null
              ? List.of(new Finding(Finding.Problem.NOT_SUPPORTED, 0, EdiTree.id(header), 0, 0))
              : ModelValidator.validate(model, transaction));
          List<Finding> findings = Acknowledger.findings(transaction, modelFindings::get);
          errors += findings.size();
          sb.append("<h2>Transaction ").append(escape(type)).append(' ')
              .append(escape(EdiTree.element(header, x12 ? 2 : 1))).append("</h2>\n<p>")
              .append(model == null ? "No EDI model for " + escape(type + " " + version)
                  : "Model: " + escape(model.standard() + " " + model.type() + " " + model.version() + " "
                      + model.description())).append("</p>\n");
          sb.append(findings.isEmpty() ? "<p>No errors</p>\n"
              : "<table>\n<tr><th>Segment</th><th>Position</th><th>Element</th><th>Error</th></tr>\n");
          for (Finding f : findings) {
            sb.append("<tr><td>").append(escape(f.segmentId())).append("</td><td>").append(f.segmentPosition())
                .append("</td><td>").append(f.elementPosition() == 0 ? "" : f.elementPosition()
                    + (f.componentPosition() == 0 ? "" : "." + f.componentPosition()))
                .append("</td><td>").append(f.problem().text).append("</td></tr>\n");
          }
          sb.append(findings.isEmpty() ? "" : "</table>\n");
        }
      }
      acknowledgments.add(Acknowledger.acknowledge(interchange, null, modelFindings::get));
    }
    sb.append("<h2>Acknowledgment</h2>\n<pre>").append(escape(EdiWriter.write(EdiTree.tree(acknowledgments))))
        .append("</pre>\n</body>\n</html>\n");
    return new Validation(sb.toString(), errors);
  }

  private static String page(String title) {
    return "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"UTF-8\">\n<title>" + escape(title)
        + "</title>\n<style>table { border-collapse: collapse; } th, td { border: 1px solid #999; padding: 0.2rem 0.5rem; }"
        + "</style>\n</head>\n<body>\n<h1>" + escape(title) + "</h1>\n";
  }

  private static String escape(String text) {
    return HtmlUtils.htmlEscape(String.valueOf(text));
  }

  // TODO-PENDING
  @Override public SplitResult split(String edi, String input, String namingPattern, String outputDirectory) { throw new EdiProcessingException("pending"); }
  @Override public String scan(String edi, String input, boolean html) { throw new EdiProcessingException("pending"); }
  @Override public String view(String edi, String fileName) { throw new EdiProcessingException("pending"); }
  @Override public String x837To277(String edi, String inputPath, String supplementalData) { throw new EdiProcessingException("pending"); }
  @Override public String x850To855(String edi, String inputPath, String supplementalData) { throw new EdiProcessingException("pending"); }
}
