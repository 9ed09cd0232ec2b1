/*
 * Implements the EDI functions on the tree that EdiReader builds. Most methods go through parse,
 * which runs the license check and reads the inline text or file. The tree then goes to EdiWriter,
 * Acknowledger, ModelValidator or Responder, or is rendered as JSON, XML or HTML. jsonToEdi,
 * xmlToEdi, createSample and view call checkLicense themselves, and listModels has no license
 * check. validation feeds the same per-transaction findings to both its report and its
 * acknowledgment.
 */
package taldelin;

import taldelin.config.Config;
import taldelin.exception.EdiProcessingException;
import taldelin.exception.InvalidEdiException;
import taldelin.exception.InvalidJsonataQueryException;
import taldelin.jsonata.JsonataQuery;
import taldelin.jsonata.JsonataServiceInterface;

import com.fasterxml.jackson.core.type.TypeReference;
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
   * Reads the EDI given inline or in a file, after the license check.
   */
  private String read(String edi, String inputPath) throws IOException {
    checkLicense();
    // Inline text wins when both inline text and a path are given; Files.readString reads the file
    // as UTF-8.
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
    // The tree is written under a root element named edi.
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
    // The query is looked up before any EDI is read, so an unknown or uncompiled name fails even
    // before the license check in read.
    JsonataQuery query = jsonataService.getMap().get(queryName);
    if (query == null || !query.isCompiled()) {
      throw new InvalidJsonataQueryException("No registered query that compiles: " + queryName);
    }
    // The query runs on the compact JSON of inline EDI; this method takes no path.
    return jsonataService.transform(ediToJson(edi, null, false), query.getCompiledExpression());
  }

  @Override
  public String acknowledge(String edi, String pathToEdi, String ackType) throws IOException {
    List<JsonNode> interchanges = EdiTree.list(parse(edi, pathToEdi), "interchanges");
    // The check given to Acknowledger finds nothing, so only a wrong segment count or control
    // number can reject a transaction. Each interchange gets its own acknowledging interchange,
    // and all of them are written as one text.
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
    // Type and version match ignoring case, and the first model in file-name order wins.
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
    // With no errors the compact JSON is returned and the report writer is left untouched;
    // otherwise the report is written and the result is empty.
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
    // Keyed by node identity: Acknowledger.findings runs twice for each transaction, once here for
    // the report and once inside acknowledge on the same node objects, and both runs read the
    // model findings stored here rather than validating again.
    Map<JsonNode, List<Finding>> modelFindings = new IdentityHashMap<>();
    StringBuilder sb = new StringBuilder(page("Validation report"));
    List<ObjectNode> acknowledgments = new ArrayList<>();
    int errors = 0;
    for (JsonNode interchange : EdiTree.list(tree, "interchanges")) {
      for (JsonNode group : EdiTree.list(interchange, "groups")) {
        for (JsonNode transaction : EdiTree.list(group, "transactions")) {
          JsonNode header = EdiTree.list(transaction, "segments").get(0);
          boolean x12 = EdiTree.id(header).equals("ST");
          // X12 takes the type from ST01 and the version from GS08; EDIFACT takes the type from
          // UNH02 and joins its version and release components, so D and 96A give D96A.
          String type = EdiTree.element(header, x12 ? 1 : 2);
          String version = x12 ? EdiTree.element(group.path("header"), 8)
              : EdiTree.component(header, 2, 2) + EdiTree.component(header, 2, 3);
          // Unlike EdiModel.find, the type must match exactly and the version only by prefix, so a
          // GS08 of 004010X097A1 matches a model of 004010.
          EdiModel model = models.stream().filter(m -> m.type().equals(type) && version.startsWith(m.version()))
              .findFirst().orElse(null);
          // Without a model, the transaction gets one NOT_SUPPORTED finding in place of model
          // findings.
          modelFindings.put(transaction, model == null
              ? List.of(new Finding(Finding.Problem.NOT_SUPPORTED, 0, EdiTree.id(header), 0, 0))
              : ModelValidator.validate(model, transaction));
          List<Finding> findings = Acknowledger.findings(transaction, modelFindings::get);
          // Every finding counts as an error, envelope ones included, so validateAndTransform
          // refuses a transaction with a wrong segment count even when its model finds nothing.
          errors += findings.size();
          sb.append("<h2>Transaction ").append(escape(type)).append(' ')
              .append(escape(EdiTree.element(header, x12 ? 2 : 1))).append("</h2>\n<p>")
              .append(model == null ? "No EDI model for " + escape(type + " " + version)
                  : "Model: " + escape(model.standard() + " " + model.type() + " " + model.version() + " "
                      + model.description())).append("</p>\n");
          sb.append(findings.isEmpty() ? "<p>No errors</p>\n"
              : "<table>\n<tr><th>Segment</th><th>Position</th><th>Element</th><th>Error</th></tr>\n");
          for (Finding f : findings) {
            // The element column is blank for 0 and shows element.component, such as 3.2, for a
            // component.
            sb.append("<tr><td>").append(escape(f.segmentId())).append("</td><td>").append(f.segmentPosition())
                .append("</td><td>").append(f.elementPosition() == 0 ? "" : f.elementPosition()
                    + (f.componentPosition() == 0 ? "" : "." + f.componentPosition()))
                .append("</td><td>").append(f.problem().text).append("</td></tr>\n");
          }
          sb.append(findings.isEmpty() ? "" : "</table>\n");
        }
      }
      // Runs after the interchange's transactions, so each of them already has its entry in
      // modelFindings; the null type gives 997 for X12 and CONTRL for EDIFACT.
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

  @Override
  public SplitResult split(String edi, String input, String namingPattern, String outputDirectory)
      throws IOException {
    ObjectNode tree = parse(edi, input);
    String pattern = Util.isPresent(namingPattern) ? namingPattern : "split-0000.edi";
    // The first run of four or more zeros marks where the sequence number goes, and its length
    // sets the padding.
    Matcher zeros = Pattern.compile("0{4,}").matcher(pattern);
    if (!zeros.find()) {
      throw new EdiProcessingException("The naming pattern has no run of four or more 0s: " + pattern);
    }
    Path directory = Path.of(Util.isPresent(outputDirectory) ? outputDirectory : System.getProperty("java.io.tmpdir"));
    Files.createDirectories(directory);
    SplitResult result = new SplitResult();
    for (JsonNode interchange : EdiTree.list(tree, "interchanges")) {
      for (JsonNode group : EdiTree.list(interchange, "groups")) {
        for (JsonNode transaction : EdiTree.list(group, "transactions")) {
          // Numbers count files across all interchanges from 1, so split-0000.edi gives
          // split-0001.edi, then split-0002.edi; past the run's width the number grows, and file
          // 10000 becomes split-10000.edi.
          String name = pattern.substring(0, zeros.start())
              + String.format("%0" + zeros.group().length() + "d", result.getInterchanges().size() + 1)
              + pattern.substring(zeros.end());
          // Each file holds one transaction inside its interchange's header and its group's
          // header; for an EDIFACT group without UNG, the group header is null.
          ObjectNode single = EdiTree.interchange(interchange.path("header"),
              List.of(EdiTree.group(group.get("header"), List.of(transaction))));
          // A file of the same name is replaced.
          Files.writeString(directory.resolve(name), EdiWriter.write(EdiTree.tree(List.of(single))));
          result.getInterchanges().add(name);
        }
      }
    }
    return result;
  }

  @Override
  public String scan(String edi, String input, boolean html) throws IOException {
    ObjectNode summary = EdiTree.JSON.createObjectNode();
    ArrayNode interchanges = summary.putArray("interchanges");
    for (JsonNode interchange : EdiTree.list(parse(edi, input), "interchanges")) {
      JsonNode header = interchange.path("header");
      boolean x12 = EdiTree.isX12(interchange);
      ObjectNode i = interchanges.addObject().put("standard", x12 ? "X12" : "EDIFACT");
      // X12 takes sender, receiver, date, time and control number from ISA06, ISA08, ISA09, ISA10
      // and ISA13; EDIFACT takes them from UNB02 to UNB05, with the time as the second component
      // of UNB04.
      put(i, "sender", EdiTree.element(header, x12 ? 6 : 2), "receiver", EdiTree.element(header, x12 ? 8 : 3),
          "date", EdiTree.element(header, x12 ? 9 : 4), "time", EdiTree.component(header, x12 ? 10 : 4, x12 ? 1 : 2),
          "controlNumber", EdiTree.element(header, x12 ? 13 : 5));
      ArrayNode groups = i.putArray("groups");
      for (JsonNode group : EdiTree.list(interchange, "groups")) {
        JsonNode gh = group.path("header");
        ObjectNode g = groups.addObject();
        put(g, "functionalIdentifier", EdiTree.element(gh, 1), "sender", EdiTree.element(gh, 2),
            "receiver", EdiTree.element(gh, 3),
            "version", x12 ? EdiTree.element(gh, 8) : EdiTree.component(gh, 7, 1) + EdiTree.component(gh, 7, 2),
            "date", EdiTree.element(gh, 4), "time", EdiTree.component(gh, x12 ? 5 : 4, x12 ? 1 : 2),
            "controlNumber", EdiTree.element(gh, x12 ? 6 : 5));
        ArrayNode transactions = g.putArray("transactions");
        for (JsonNode transaction : EdiTree.list(group, "transactions")) {
          List<JsonNode> segments = EdiTree.list(transaction, "segments");
          transactions.addObject().put("type", EdiTree.element(segments.get(0), x12 ? 1 : 2))
              .put("controlNumber", EdiTree.element(segments.get(0), x12 ? 2 : 1))
              .put("segmentCount", segments.size());
        }
      }
    }
    return html ? page("EDI scan") + table(summary) + "</body>\n</html>\n"
        : EdiTree.JSON.writerWithDefaultPrettyPrinter().writeValueAsString(summary);
  }

  /**
   * Puts the pairs of names and values whose value is not empty, trimmed of X12 padding.
   */
  private static void put(ObjectNode node, String... namesAndValues) {
    // Arguments come in name-value pairs, so an odd count fails on the last name. A blank value
    // leaves its name out, and strip removes the spaces that pad fixed-width ISA fields.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      if (!namesAndValues[i + 1].isBlank()) {
        node.put(namesAndValues[i], namesAndValues[i + 1].strip());
      }
    }
  }

  /**
   * An HTML table of a JSON object: a row for each field, a nested table for each member of a list.
   */
  private static String table(JsonNode node) {
    StringBuilder sb = new StringBuilder("<table>\n");
    node.fields().forEachRemaining(field -> {
      sb.append("<tr><th>").append(escape(field.getKey())).append("</th><td>");
      if (field.getValue().isArray()) {
        // Each member of a list becomes a nested table in the same cell, so the interchanges,
        // groups and transactions of a scan nest three deep.
        field.getValue().forEach(member -> sb.append(table(member)));
      } else {
        sb.append(escape(field.getValue().asText()));
      }
      sb.append("</td></tr>\n");
    });
    return sb.append("</table>\n").toString();
  }

  @Override
  public String view(String edi, String fileName) {
    // view parses its text directly rather than through read, so it checks the license itself and
    // accepts no path.
    checkLicense();
    StringBuilder sb = new StringBuilder(page(fileName)).append("<table>\n");
    for (JsonNode interchange : EdiTree.list(EdiReader.parse(edi), "interchanges")) {
      for (JsonNode segment : EdiTree.segments(interchange)) {
        sb.append("<tr><th>").append(escape(EdiTree.id(segment))).append("</th>");
        // Every position up to the element count gets a cell, and a missing element gives an empty
        // one, so columns line up with positions.
        for (int position = 1; position <= EdiTree.elementCount(segment); position++) {
          JsonNode element = segment.path(EdiTree.key(EdiTree.id(segment), position));
          List<String> components = new ArrayList<>();
          (element.isArray() ? element : List.of(element)).forEach(c -> components.add(c.asText()));
          // Components are joined with a colon whatever separator the input used.
          sb.append("<td>").append(escape(String.join(":", components))).append("</td>");
        }
        sb.append("</tr>\n");
      }
    }
    return sb.append("</table>\n</body>\n</html>\n").toString();
  }

  @Override
  public String x837To277(String edi, String inputPath, String supplementalData) throws IOException {
    // parse runs before statuses, so the license and the EDI are checked before the supplemental
    // file is read.
    return EdiWriter.write(Responder.x837To277(parse(edi, inputPath), statuses(supplementalData)));
  }

  @Override
  public String x850To855(String edi, String inputPath, String supplementalData) throws IOException {
    return EdiWriter.write(Responder.x850To855(parse(edi, inputPath), statuses(supplementalData)));
  }

  /**
   * Reads supplemental data: a JSON object of statuses by identifier; none without a path.
   */
  private static Map<String, String> statuses(String supplementalData) {
    if (!Util.isPresent(supplementalData)) {
      return Map.of();
    }
    try {
      // The file must hold a JSON object whose values are strings, mapping each identifier to a
      // status. Any read or parse failure becomes an EdiProcessingException that carries the
      // cause's message.
      return EdiTree.JSON.readValue(Path.of(supplementalData).toFile(), new TypeReference<Map<String, String>>() {
      });
    } catch (IOException e) {
      throw new EdiProcessingException("Unable to read supplemental data " + supplementalData + ": " + e.getMessage());
    }
  }
}
