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
import java.util.List;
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

  // TODO-PENDING
  @Override public String listModels() { throw new EdiProcessingException("pending"); }
  @Override public String createSample(String docType, String version) { throw new EdiProcessingException("pending"); }
  @Override public String validate(String edi, String pathToEdi) { throw new EdiProcessingException("pending"); }
  @Override public String validateAndTransform(String edi, String input, Writer reportWriter) { throw new EdiProcessingException("pending"); }
  @Override public SplitResult split(String edi, String input, String namingPattern, String outputDirectory) { throw new EdiProcessingException("pending"); }
  @Override public String scan(String edi, String input, boolean html) { throw new EdiProcessingException("pending"); }
  @Override public String view(String edi, String fileName) { throw new EdiProcessingException("pending"); }
  @Override public String x837To277(String edi, String inputPath, String supplementalData) { throw new EdiProcessingException("pending"); }
  @Override public String x850To855(String edi, String inputPath, String supplementalData) { throw new EdiProcessingException("pending"); }
}
