package taldelin;

import taldelin.config.Config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * An EDI model: the segments, loops and elements of one transaction type and version, read from a YAML file
 * in the edi-models directory of the application's home.
 *
 * @param standard    X12 or EDIFACT
 * @param type        the transaction type, such as 850 or ORDERS
 * @param version     the version, such as 004010 or D96A
 * @param description what the transaction is
 * @param segments    the transaction's body, between its header and trailer
 */
record EdiModel(String standard, String type, String version, String description, List<Node> segments) {

  private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  /**
   * A segment, or a loop of segments whose first one starts each occurrence.
   */
  record Node(String id, String loop, Integer min, Integer max, List<Element> elements, List<Node> segments) {

    /**
     * The id of the segment, or of the loop's first segment.
     */
    String firstId() {
      return loop == null ? id : segments.get(0).id;
    }

    int minimum() {
      return min == null ? 0 : min;
    }

    int maximum() {
      return max == null ? 1 : max;
    }
  }

  /**
   * An element, or a composite of components.
   */
  record Element(String name, String type, Integer min, Integer max, boolean required, List<String> codes,
      List<Element> components) {
  }

  /**
   * @return the installed models, in the order of their file names
   */
  static List<EdiModel> load() throws IOException {
    Path directory = Path.of(Config.getInstance().getTaldeLinProperties().getHome(), "edi-models");
    List<EdiModel> models = new ArrayList<>();
    if (Files.isDirectory(directory)) {
      try (Stream<Path> files = Files.list(directory)) {
        for (Path file : files.filter(f -> f.toString().endsWith(".yaml")).sorted().toList()) {
          models.add(YAML.readValue(file.toFile(), EdiModel.class));
        }
      }
    }
    return models;
  }

  /**
   * @return the model of that type and version, or null
   */
  static EdiModel find(List<EdiModel> models, String type, String version) {
    return models.stream().filter(m -> m.type().equalsIgnoreCase(type) && m.version().equalsIgnoreCase(version))
        .findFirst().orElse(null);
  }
}
