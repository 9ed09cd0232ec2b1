package taldelin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reading and building the native tree: interchanges of groups of transactions of segments.
 */
final class EdiTree {

  static final ObjectMapper JSON = new ObjectMapper();
  private static final AtomicInteger CONTROL_NUMBER = new AtomicInteger();

  private EdiTree() {
  }

  /**
   * A list in the tree; read from XML, a list of one member is the member itself.
   */
  static List<JsonNode> list(JsonNode parent, String field) {
    JsonNode node = parent.path(field);
    List<JsonNode> result = new ArrayList<>();
    if (node.isArray()) {
      node.forEach(result::add);
    } else if (!node.isMissingNode() && !node.isNull()) {
      result.add(node);
    }
    return result;
  }

  /**
   * The segments of an interchange in the order of the EDI.
   */
  static List<JsonNode> segments(JsonNode interchange) {
    List<JsonNode> segments = new ArrayList<>();
    segments.add(interchange.path("header"));
    for (JsonNode group : list(interchange, "groups")) {
      segments.add(group.path("header"));
      list(group, "transactions").forEach(transaction -> segments.addAll(list(transaction, "segments")));
      segments.add(group.path("trailer"));
    }
    segments.add(interchange.path("trailer"));
    segments.removeIf(JsonNode::isMissingNode);
    return segments;
  }

  static boolean isX12(JsonNode interchange) {
    return "ISA".equals(interchange.path("header").path("id").asText());
  }

  static String id(JsonNode segment) {
    return segment.path("id").asText();
  }

  /**
   * The position of a segment's last element.
   */
  static int elementCount(JsonNode segment) {
    String id = id(segment);
    int last = 0;
    for (Iterator<String> names = segment.fieldNames(); names.hasNext(); ) {
      String name = names.next();
      if (name.length() > id.length() && name.startsWith(id) && name.substring(id.length()).matches("\\d+")) {
        last = Math.max(last, Integer.parseInt(name.substring(id.length())));
      }
    }
    return last;
  }

  /**
   * The name of a segment's element in the tree: the segment's id and the element's 1-based position in two digits.
   */
  static String key(String id, int position) {
    return id + String.format("%02d", position);
  }

  /**
   * The element at a 1-based position; of a composite, its first component.
   */
  static String element(JsonNode segment, int position) {
    return component(segment, position, 1);
  }

  static String component(JsonNode segment, int position, int component) {
    JsonNode node = segment.path(key(id(segment), position));
    return node.isArray() ? node.path(component - 1).asText() : component == 1 ? node.asText() : "";
  }

  /**
   * A segment of the given elements: a value or a node of the tree is an element, a collection a composite;
   * empty ones are left out.
   */
  static ObjectNode segment(String id, Object... elements) {
    ObjectNode segment = JSON.createObjectNode().put("id", id);
    for (int i = 0; i < elements.length; i++) {
      String key = key(id, i + 1);
      Object element = elements[i];
      if (element instanceof JsonNode node) {
        if (node.isArray() || !node.asText().isEmpty()) {
          segment.set(key, node);
        }
      } else if (element instanceof Collection<?> components) {
        ArrayNode array = segment.putArray(key);
        components.forEach(c -> array.add(String.valueOf(c)));
      } else if (element != null && !element.toString().isEmpty()) {
        segment.put(key, element.toString());
      }
    }
    return segment;
  }

  /**
   * A transaction: the header, the body and a trailer that counts the segments.
   */
  static ObjectNode transaction(ObjectNode header, List<? extends JsonNode> body) {
    boolean x12 = "ST".equals(id(header));
    ObjectNode transaction = JSON.createObjectNode();
    ArrayNode segments = transaction.putArray("segments").add(header).addAll(body);
    segments.add(segment(x12 ? "SE" : "UNT", body.size() + 2, element(header, x12 ? 2 : 1)));
    return transaction;
  }

  /**
   * A group: the header (null for EDIFACT messages outside a group), the transactions and a trailer that counts them.
   */
  static ObjectNode group(JsonNode header, List<? extends JsonNode> transactions) {
    ObjectNode group = JSON.createObjectNode();
    if (header != null) {
      group.set("header", header);
    }
    group.putArray("transactions").addAll(transactions);
    if (header != null) {
      boolean x12 = "GS".equals(id(header));
      group.set("trailer", segment(x12 ? "GE" : "UNE", transactions.size(), element(header, x12 ? 6 : 5)));
    }
    return group;
  }

  /**
   * An interchange: the header, the groups and a trailer that counts them (for EDIFACT without groups, the messages).
   */
  static ObjectNode interchange(JsonNode header, List<? extends JsonNode> groups) {
    ObjectNode interchange = JSON.createObjectNode();
    interchange.set("header", header);
    interchange.putArray("groups").addAll(groups);
    boolean x12 = "ISA".equals(id(header));
    int count = groups.size();
    if (!x12 && groups.stream().noneMatch(g -> g.has("header"))) {
      count = groups.stream().mapToInt(g -> list(g, "transactions").size()).sum();
    }
    interchange.set("trailer", segment(x12 ? "IEA" : "UNZ", count, element(header, x12 ? 13 : 5)));
    return interchange;
  }

  static ObjectNode tree(List<? extends JsonNode> interchanges) {
    ObjectNode tree = JSON.createObjectNode();
    tree.putArray("interchanges").addAll(interchanges);
    return tree;
  }

  /**
   * The header of an interchange answering the given one: sender and receiver swapped, dated now.
   */
  static ObjectNode replyHeader(JsonNode header) {
    ObjectNode reply = header.deepCopy();
    LocalDateTime now = LocalDateTime.now();
    String control = String.format("%09d", CONTROL_NUMBER.incrementAndGet());
    if ("ISA".equals(id(header))) {
      reply.set("ISA05", header.path("ISA07"));
      reply.set("ISA06", header.path("ISA08"));
      reply.set("ISA07", header.path("ISA05"));
      reply.set("ISA08", header.path("ISA06"));
      reply.put("ISA09", now.format(DateTimeFormatter.ofPattern("yyMMdd")));
      reply.put("ISA10", now.format(DateTimeFormatter.ofPattern("HHmm")));
      reply.put("ISA13", control);
      reply.put("ISA14", "0");
    } else {
      reply.set("UNB02", header.path("UNB03"));
      reply.set("UNB03", header.path("UNB02"));
      reply.set("UNB04", JSON.createArrayNode()
          .add(now.format(DateTimeFormatter.ofPattern("yyMMdd"))).add(now.format(DateTimeFormatter.ofPattern("HHmm"))));
      reply.put("UNB05", control);
    }
    return reply;
  }

  /**
   * The header of an X12 group answering the given one: sender and receiver swapped, dated now.
   */
  static ObjectNode replyGroupHeader(JsonNode header, String functionalIdentifier, String version) {
    LocalDateTime now = LocalDateTime.now();
    return segment("GS", functionalIdentifier, element(header, 3), element(header, 2),
        now.format(DateTimeFormatter.ofPattern("yyyyMMdd")), now.format(DateTimeFormatter.ofPattern("HHmm")),
        String.valueOf(CONTROL_NUMBER.incrementAndGet()), "X", version);
  }
}
