package taldelin;

import taldelin.exception.InvalidEdiException;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Writes the native tree as EDI, one segment a line:
 * X12 with *, ~ and ISA16 as component separator; EDIFACT with UNA:+.? '.
 */
final class EdiWriter {

  private static final int[] ISA_WIDTHS = {2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1};

  private EdiWriter() {
  }

  /**
   * @param tree the native tree
   * @return the EDI
   * @throws InvalidEdiException when an interchange has neither an ISA nor a UNB header
   */
  static String write(JsonNode tree) {
    StringBuilder sb = new StringBuilder();
    List<JsonNode> interchanges = EdiTree.list(tree, "interchanges");
    if (interchanges.isEmpty()) {
      throw new InvalidEdiException("No interchanges");
    }
    for (JsonNode interchange : interchanges) {
      String id = EdiTree.id(interchange.path("header"));
      if (!id.equals("ISA") && !id.equals("UNB")) {
        throw new InvalidEdiException("An interchange starts with neither ISA nor UNB");
      }
      String componentSeparator = id.equals("ISA")
          ? interchange.path("header").path("ISA16").asText(">") : null;
      if (componentSeparator == null) {
        sb.append("UNA:+.? '\n");
      }
      for (JsonNode segment : EdiTree.segments(interchange)) {
        write(sb, segment, componentSeparator);
      }
    }
    return sb.toString();
  }

  /**
   * Writes one segment; X12 when there is a component separator, EDIFACT otherwise.
   */
  private static void write(StringBuilder sb, JsonNode segment, String componentSeparator) {
    String id = EdiTree.id(segment);
    boolean x12 = componentSeparator != null;
    int last = id.equals("ISA") ? ISA_WIDTHS.length : EdiTree.elementCount(segment);
    sb.append(id);
    for (int position = 1; position <= last; position++) {
      sb.append(x12 ? '*' : '+');
      JsonNode element = segment.get(EdiTree.key(id, position));
      StringBuilder value = new StringBuilder();
      if (element != null && element.isArray()) {
        for (int i = 0; i < element.size(); i++) {
          value.append(i == 0 ? "" : x12 ? componentSeparator : ":").append(escape(element.get(i).asText(), x12));
        }
      } else if (element != null) {
        value.append(escape(element.asText(), x12));
      }
      if (id.equals("ISA")) {
        value.setLength(Math.min(value.length(), ISA_WIDTHS[position - 1]));
        while (value.length() < ISA_WIDTHS[position - 1]) {
          value.append(' ');
        }
      }
      sb.append(value);
    }
    sb.append(x12 ? "~\n" : "'\n");
  }

  private static String escape(String value, boolean x12) {
    return x12 ? value : value.replaceAll("([?:+'])", "?$1");
  }
}
