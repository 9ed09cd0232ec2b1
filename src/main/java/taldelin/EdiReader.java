/*
 * Parses X12 or EDIFACT text into an ObjectNode tree of interchanges, groups and transactions.
 * parse detects the standard and its delimiters, and tokenize splits the text into segments of
 * elements of components. build then walks those segments as a small state machine, turning each
 * into a JSON object through segment and nesting it by the envelope ids. An envelope out of order
 * raises InvalidEdiException.
 */
package taldelin;

import taldelin.exception.InvalidEdiException;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses X12 and EDIFACT into the native tree.
 */
final class EdiReader {

  private EdiReader() {
  }

  /**
   * @param text X12 or EDIFACT
   * @return the native tree
   * @throws InvalidEdiException when the text is not EDI or its envelope is broken
   */
  static ObjectNode parse(String text) {
    // The byte order mark is removed so that the ISA, UNA or UNB test sees the first segment id.
    String edi = text.strip().replace("\uFEFF", "");
    if (edi.startsWith("ISA")) {
      // ISA has a fixed width. The element separator sits at index 3 and must reappear at index
      // 103, just before ISA16. Index 104 holds the component separator and index 105 the segment
      // terminator. X12 has no release character, so 0 is passed.
      if (edi.length() < 106 || edi.charAt(103) != edi.charAt(3)) {
        throw new InvalidEdiException("The ISA segment is not 106 characters long");
      }
      return build(tokenize(edi, edi.charAt(105), edi.charAt(3), edi.charAt(104), (char) 0, false), true,
          edi.charAt(104));
    }
    if (edi.startsWith("UNA") || edi.startsWith("UNB")) {
      // EDIFACT starts with the delimiters ' + : ?, which a UNA found at a segment start replaces
      // inside tokenize.
      return build(tokenize(edi, '\'', '+', ':', '?', true), false, ':');
    }
    throw new InvalidEdiException("The input is neither X12 (ISA) nor EDIFACT (UNA or UNB)");
  }

  /**
   * Splits the text into segments of elements of components, honouring the release character when there is one;
   * in EDIFACT, a UNA before any segment sets the delimiters from there on.
   */
  private static List<List<List<String>>> tokenize(String edi, char terminator, char separator, char componentSeparator,
      char release, boolean edifact) {
    List<List<List<String>>> segments = new ArrayList<>();
    List<List<String>> elements = new ArrayList<>();
    List<String> components = new ArrayList<>();
    StringBuilder value = new StringBuilder();
    for (int i = 0; i < edi.length(); i++) {
      char c = edi.charAt(i);
      // True while nothing has been collected for the current segment; this lets UNA be recognised
      // and drops whitespace between segments, such as a line break after a terminator.
      boolean segmentStart = value.length() == 0 && components.isEmpty() && elements.isEmpty();
      if (edifact && segmentStart && edi.startsWith("UNA", i)) {
        if (i + 9 > edi.length()) {
          throw new InvalidEdiException("The UNA segment is incomplete");
        }
        // UNA holds nine characters: component separator, element separator, decimal mark, release
        // (a space means none), a reserved character and the terminator, and the decimal mark and
        // reserved character are not used. Skipping 8 here and 1 in the loop resumes just after
        // the terminator, and UNA is never kept as a segment.
        componentSeparator = edi.charAt(i + 3);
        separator = edi.charAt(i + 4);
        release = edi.charAt(i + 6) == ' ' ? 0 : edi.charAt(i + 6);
        terminator = edi.charAt(i + 8);
        i += 8;
      } else if (release != 0 && c == release && i + 1 < edi.length()) {
        // The released character is appended as data even when it is a delimiter, so ?+ yields a
        // plus.
        value.append(edi.charAt(++i));
      } else if (c == componentSeparator || c == separator || c == terminator) {
        components.add(value.toString());
        value.setLength(0);
        if (c != componentSeparator) {
          elements.add(components);
          components = new ArrayList<>();
        }
        if (c == terminator) {
          segments.add(elements);
          elements = new ArrayList<>();
        }
      } else if (!Character.isWhitespace(c) || !segmentStart) {
        value.append(c);
      }
    }
    // A last segment without a terminator is still kept.
    if (value.length() > 0 || !components.isEmpty() || !elements.isEmpty()) {
      components.add(value.toString());
      elements.add(components);
      segments.add(elements);
    }
    return segments;
  }

  private static ObjectNode segment(List<List<String>> elements, String componentSeparator) {
    String id = String.join(componentSeparator, elements.get(0));
    ObjectNode segment = EdiTree.JSON.createObjectNode().put("id", id);
    for (int i = 1; i < elements.size(); i++) {
      List<String> components = elements.get(i);
      String key = EdiTree.key(id, i);
      // ISA16 is the component separator itself, so it splits into two empty components; joining
      // them restores it, giving ":" for an ISA16 of ":".
      if (components.size() == 1 || "ISA".equals(id)) {
        String value = String.join(componentSeparator, components);
        // Empty simple elements are left out, so a missing key stands for an empty element.
        if (!value.isEmpty()) {
          segment.put(key, value);
        }
      } else if (components.stream().anyMatch(c -> !c.isEmpty())) {
        ArrayNode composite = segment.putArray(key);
        components.forEach(composite::add);
      }
    }
    return segment;
  }

  /**
   * Arranges the segments into interchanges, groups and transactions.
   */
  private static ObjectNode build(List<List<List<String>>> tokens, boolean x12, char componentSeparator) {
    // Indexes 0 to 5 are the interchange header, group header, transaction header, transaction
    // trailer, group trailer and interchange trailer.
    String[] ids = x12 ? new String[] {"ISA", "GS", "ST", "SE", "GE", "IEA"}
        : new String[] {"UNB", "UNG", "UNH", "UNT", "UNE", "UNZ"};
    ObjectNode tree = EdiTree.JSON.createObjectNode();
    ArrayNode interchanges = tree.putArray("interchanges");
    ObjectNode interchange = null;
    ObjectNode group = null;
    ArrayNode transaction = null;
    for (List<List<String>> elements : tokens) {
      ObjectNode segment = segment(elements, String.valueOf(componentSeparator));
      String id = EdiTree.id(segment);
      // Segments with an empty id, such as from two terminators in a row, are skipped.
      if (id.isEmpty()) {
        continue;
      } else if (transaction != null) {
        transaction.add(segment);
        if (id.equals(ids[3])) {
          transaction = null;
        }
      } else if (id.equals(ids[0])) {
        if (interchange != null) {
          throw new InvalidEdiException(ids[0] + " before the " + ids[5] + " of the previous interchange");
        }
        interchange = interchanges.addObject();
        interchange.set("header", segment);
        interchange.putArray("groups");
        group = null;
      } else if (interchange == null) {
        throw new InvalidEdiException(id + " outside an interchange");
      } else if (id.equals(ids[1])) {
        // A group without a header is the implicit group that an EDIFACT message opens without
        // UNG, and a new UNG may follow it; a UNG group that is still open may not be followed.
        if (group != null && group.has("header")) {
          throw new InvalidEdiException(ids[1] + " before the " + ids[4] + " of the previous group");
        }
        group = interchange.withArray("groups").addObject();
        group.set("header", segment);
        group.putArray("transactions");
      } else if (id.equals(ids[2])) {
        // X12 needs a GS before ST, whereas EDIFACT creates a headerless group to hold messages
        // sent without UNG.
        if (group == null && x12) {
          throw new InvalidEdiException("ST outside a functional group");
        } else if (group == null) {
          group = interchange.withArray("groups").addObject();
          group.putArray("transactions");
        }
        transaction = group.withArray("transactions").addObject().putArray("segments").add(segment);
      } else if (id.equals(ids[4]) && group != null && group.has("header")) {
        group.set("trailer", segment);
        group = null;
      } else if (id.equals(ids[5])) {
        if (group != null && group.has("header")) {
          throw new InvalidEdiException(ids[5] + " before the " + ids[4] + " of the group");
        }
        interchange.set("trailer", segment);
        interchange = null;
        group = null;
      } else {
        throw new InvalidEdiException(id + " outside a transaction");
      }
    }
    // Input that ends inside a transaction or interchange is rejected, not returned partly built.
    if (transaction != null) {
      throw new InvalidEdiException("A transaction has no " + ids[3]);
    }
    if (interchange != null) {
      throw new InvalidEdiException("The interchange has no " + ids[5]);
    }
    return tree;
  }
}
