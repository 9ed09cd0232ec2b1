/*
 * Walks a transaction's body once, front to back, matching each segment against the model's nested
 * sequences and collecting Findings. One cursor into the segments is shared by every level of the
 * match. The sequence matcher moves forward through each sequence, and after matching a loop's
 * first segment it recurses into the rest of that loop. The nested call returns when it meets a
 * segment its loop does not hold but the model knows, so the parent can place that segment. Each
 * matched segment's elements and components are checked in turn, and each finding is stamped with
 * the cursor's segment position.
 */
package taldelin;

import taldelin.EdiModel.Element;
import taldelin.EdiModel.Node;
import taldelin.Finding.Problem;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks a transaction against its EDI model: segment order and loops, unknown and unexpected segments,
 * missing mandatory segments, segments and loops over their maximum, and each element's presence, count,
 * length, code, number, date and time.
 */
final class ModelValidator {

  private final EdiModel model;
  private final List<JsonNode> body;
  private final List<Finding> findings = new ArrayList<>();
  /**
   * Cursor into body, 0-based; every nested sequence call advances this same index, so the parent
   * resumes where a loop's call stopped.
   */
  private int index;

  private ModelValidator(EdiModel model, JsonNode transaction) {
    List<JsonNode> segments = EdiTree.list(transaction, "segments");
    this.model = model;
    // Header and trailer are left out; add puts them back into the positions it reports.
    this.body = segments.subList(1, segments.size() - 1);
  }

  /**
   * @return the errors of the transaction's body
   */
  static List<Finding> validate(EdiModel model, JsonNode transaction) {
    ModelValidator validator = new ModelValidator(model, transaction);
    validator.sequence(model.segments(), true);
    return validator.findings;
  }

  /**
   * Matches the segments from the current one against a sequence of nodes; a nested sequence reports a segment
   * that the model does not know, and hands a known segment that it does not hold back to its parent.
   */
  private void sequence(List<Node> nodes, boolean top) {
    // How often each node has matched; current only moves forward, so a segment whose node lies
    // before current is not matched again at this level.
    int[] counts = new int[nodes.size()];
    int current = 0;
    while (index < body.size()) {
      JsonNode segment = body.get(index);
      String id = EdiTree.id(segment);
      int match = current;
      // The search starts at current, so a repeat of the current node or any later node matches,
      // and the nodes skipped over are then checked for being missing.
      while (match < nodes.size() && !nodes.get(match).firstId().equals(id)) {
        match++;
      }
      if (match == nodes.size()) {
        boolean known = contains(model.segments(), id);
        // Inside a loop, a segment known elsewhere in the model ends the loop and is left for the
        // parent; at the top there is no parent, so it is reported as out of place.
        if (!top && known) {
          break;
        }
        add(known ? Problem.UNEXPECTED_SEGMENT : Problem.UNKNOWN_SEGMENT, id, 0, 0);
        index++;
        continue;
      }
      // Example: for nodes BEG (minimum 1), REF and PO1 with PO1 first, current is 0 and match is
      // 2, so BEG is reported missing and the optional REF is not.
      missing(nodes, counts, current, match);
      current = match;
      Node node = nodes.get(match);
      if (++counts[match] > node.maximum()) {
        add(node.loop() == null ? Problem.SEGMENT_OVER_MAXIMUM : Problem.LOOP_OVER_MAXIMUM, id, 0, 0);
      }
      // A loop's elements are those of its first segment, matched here; the recursive call matches
      // the rest of the loop.
      elements(node.loop() == null ? node : node.segments().get(0), segment);
      index++;
      if (node.loop() != null) {
        sequence(node.segments().subList(1, node.segments().size()), false);
      }
    }
    // Mandatory nodes from current to the end that never matched are missing; current itself has a
    // count above zero once it has matched.
    missing(nodes, counts, current, nodes.size());
  }

  private void missing(List<Node> nodes, int[] counts, int from, int to) {
    for (int i = from; i < to; i++) {
      if (counts[i] == 0 && nodes.get(i).minimum() > 0) {
        add(Problem.MANDATORY_SEGMENT_MISSING, nodes.get(i).firstId(), 0, 0);
      }
    }
  }

  private static boolean contains(List<Node> nodes, String id) {
    return nodes.stream().anyMatch(n -> n.loop() == null ? n.id().equals(id) : contains(n.segments(), id));
  }

  private void elements(Node node, JsonNode segment) {
    List<Element> elements = node.elements() == null ? List.of() : node.elements();
    for (int i = 0; i < elements.size(); i++) {
      Element element = elements.get(i);
      if (element.components() == null || element.components().isEmpty()) {
        check(element, EdiTree.element(segment, i + 1), node.id(), i + 1, 0);
      } else if (segment.path(EdiTree.key(node.id(), i + 1)).isMissingNode()) {
        check(element, "", node.id(), i + 1, 0);
      } else {
        for (int c = 0; c < element.components().size(); c++) {
          check(element.components().get(c), EdiTree.component(segment, i + 1, c + 1), node.id(), i + 1, c + 1);
        }
      }
    }
    // Extra elements are reported once, at the first position past the model's last element.
    if (EdiTree.elementCount(segment) > elements.size()) {
      add(Problem.TOO_MANY_ELEMENTS, node.id(), elements.size() + 1, 0);
    }
  }

  private void check(Element element, String value, String segmentId, int position, int component) {
    if (value.isEmpty()) {
      if (element.required()) {
        add(Problem.MANDATORY_ELEMENT_MISSING, segmentId, position, component);
      }
      return;
    }
    String type = element.type() == null ? "AN" : element.type();
    // Types N, N0 to N9 and R are numeric, and their length counts digits only, so -12.5 has
    // length 3.
    boolean numeric = type.matches("N\\d?|R");
    int length = numeric ? value.replaceAll("[-.]", "").length() : value.length();
    Problem problem = null;
    // Only the first problem is reported, tested in this order: length, number format, date, time,
    // then code list.
    if (element.min() != null && length < element.min()) {
      problem = Problem.TOO_SHORT;
    } else if (element.max() != null && length > element.max()) {
      problem = Problem.TOO_LONG;
    } else if (numeric && !value.matches(type.equals("R") ? "-?(\\d+\\.?\\d*|\\.\\d+)" : "-?\\d+")) {
      problem = Problem.NOT_A_NUMBER;
    } else if (type.equals("DT") && !isDate(value)) {
      problem = Problem.INVALID_DATE;
    } else if (type.equals("TM") && !value.matches("([01]\\d|2[0-3])[0-5]\\d([0-5]\\d\\d*)?")) {
      problem = Problem.INVALID_TIME;
    } else if (element.codes() != null && !element.codes().isEmpty() && !element.codes().contains(value)) {
      problem = Problem.NOT_IN_CODE_LIST;
    }
    if (problem != null) {
      add(problem, segmentId, position, component);
    }
  }

  private static boolean isDate(String value) {
    try {
      // Six characters are read as yyMMdd, with the two-digit year based on 2000, and any other
      // length as yyyyMMdd; STRICT rejects a day beyond its month's end instead of rolling it
      // over.
      LocalDate.parse(value, DateTimeFormatter.ofPattern(value.length() == 6 ? "uuMMdd" : "uuuuMMdd")
          .withResolverStyle(ResolverStyle.STRICT));
      return true;
    } catch (DateTimeParseException e) {
      return false;
    }
  }

  private void add(Problem problem, String segmentId, int element, int component) {
    // index is 0-based in the body and the header is position 1, so the first body segment is
    // position 2; once the body is used up, index equals its size and the position is the
    // trailer's.
    findings.add(new Finding(problem, index + 2, segmentId, element, component));
  }
}
