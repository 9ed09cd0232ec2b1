/*
 * Builds a sample interchange for an EDI model by walking its nodes depth-first and turning each
 * non-loop node into one segment. Each element is filled from its code list, a date or time, a
 * digit, a made-up address value chosen by name, or a filler word, then fitted to its length
 * limits. The segments go into an ISA/GS/ST envelope for X12, or into an UNB/UNH envelope for any
 * other standard, through EdiTree.
 */
package taldelin;

import taldelin.EdiModel.Element;
import taldelin.EdiModel.Node;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Makes a sample transaction of an EDI model: every segment of every loop once, every element filled within
 * its type and length, codes picked at random, and made-up addresses where an element's name asks for one.
 */
final class SampleMaker {

  /**
   * Maps a transaction type to the GS functional identifier; a type not listed falls back to "PO"
   * where GS is built.
   */
  private static final Map<String, String> FUNCTIONAL_IDENTIFIERS = Map.of("850", "PO", "855", "PR", "810", "IN",
      "856", "SH", "837", "HC", "277", "HN", "820", "RA", "835", "HP", "997", "FA", "999", "FA");
  private static final List<String> STREETS = List.of("100 Main Street", "42 Oak Avenue", "7 Elm Road", "250 River Drive");
  private static final List<String> CITIES = List.of("Springfield", "Riverton", "Fairview", "Lakeside");
  private static final List<String> STATES = List.of("OH", "TX", "CA", "NY", "WA");
  private static final List<String> POSTAL_CODES = List.of("45501", "73301", "10001", "98101");

  /**
   * Taken once per instance, so the envelope dates and any DT or TM element values all come from
   * the same moment.
   */
  private final LocalDateTime now = LocalDateTime.now();

  private SampleMaker() {
  }

  /**
   * @return a tree of one interchange holding one sample transaction of the model
   */
  static ObjectNode sample(EdiModel model) {
    // A fresh instance per call gives each sample its own `now`.
    return new SampleMaker().interchange(model);
  }

  private ObjectNode interchange(EdiModel model) {
    List<ObjectNode> body = new ArrayList<>();
    segments(model.segments(), body);
    if (model.standard().equalsIgnoreCase("X12")) {
      // ISA carries at most five characters of the version, e.g. "004010" becomes "00401"; a
      // shorter version is kept whole.
      String version = model.version().substring(0, Math.min(5, model.version().length()));
      // The string compare works because versions are zero-padded to a fixed width: "00401" sorts
      // below "00402" and gets "U", while "00501" gets "^".
      ObjectNode isa = EdiTree.segment("ISA", "00", "", "00", "", "ZZ", "SENDER", "ZZ", "RECEIVER", date("yyMMdd"),
          date("HHmm"), version.compareTo("00402") < 0 ? "U" : "^", version, "000000001", "0", "T", ">");
      ObjectNode gs = EdiTree.segment("GS", FUNCTIONAL_IDENTIFIERS.getOrDefault(model.type(), "PO"), "SENDER",
          "RECEIVER", date("yyyyMMdd"), date("HHmm"), "1", "X", model.version());
      ObjectNode st = EdiTree.segment("ST", model.type(), "0001");
      return EdiTree.tree(List.of(EdiTree.interchange(isa,
          List.of(EdiTree.group(gs, List.of(EdiTree.transaction(st, body)))))));
    }
    // Reached for every standard other than X12, compared case-insensitively; the inner lists
    // become composite elements.
    ObjectNode unb = EdiTree.segment("UNB", List.of("UNOA", "3"), List.of("SENDER", "ZZ"), List.of("RECEIVER", "ZZ"),
        List.of(date("yyMMdd"), date("HHmm")), "1");
    // The version is split after its first character, e.g. "D96A" gives "D" and "96A"; an empty
    // version would throw here.
    ObjectNode unh = EdiTree.segment("UNH", "1",
        List.of(model.type(), model.version().substring(0, 1), model.version().substring(1), "UN"));
    // No group header is passed for this envelope.
    return EdiTree.tree(List.of(EdiTree.interchange(unb,
        List.of(EdiTree.group(null, List.of(EdiTree.transaction(unh, body)))))));
  }

  private void segments(List<Node> nodes, List<ObjectNode> body) {
    for (Node node : nodes) {
      // A loop adds no segment of its own, only its children, so the body lists each modelled
      // segment once in model order.
      if (node.loop() != null) {
        segments(node.segments(), body);
      } else {
        List<Element> elements = node.elements() == null ? List.of() : node.elements();
        // An element with components becomes a list of component values, and any other element
        // becomes a single string.
        body.add(EdiTree.segment(node.id(), elements.stream().map(e -> e.components() == null
            ? value(e) : e.components().stream().map(this::value).toList()).toArray()));
      }
    }
  }

  private String value(Element element) {
    String type = element.type() == null ? "AN" : element.type();
    // Defaults: a minimum of 1, and a maximum of 10, raised to the minimum when that is larger (a
    // minimum of 12 gives a maximum of 12).
    int min = element.min() == null ? 1 : element.min();
    int max = element.max() == null ? Math.max(min, 10) : element.max();
    String name = element.name() == null ? "" : element.name().toLowerCase();
    String value;
    // A code list wins over type and name, so coded elements always get a listed code, cut to the
    // maximum if needed.
    if (element.codes() != null && !element.codes().isEmpty()) {
      value = pick(element.codes());
    } else if (type.equals("DT")) {
      value = date(max < 8 ? "yyMMdd" : "yyyyMMdd");
    } else if (type.equals("TM")) {
      value = date(min > 4 ? "HHmmss" : "HHmm");
    } else if (type.matches("N\\d?|R")) {
      value = String.valueOf(ThreadLocalRandom.current().nextInt(1, 10));
    } else if (name.matches(".*(street|address).*")) {
      value = pick(STREETS);
    } else if (name.contains("city")) {
      value = pick(CITIES);
    } else if (name.matches(".*(state|province).*")) {
      value = pick(STATES);
    } else if (name.matches(".*(postal|postcode|zip).*")) {
      value = pick(POSTAL_CODES);
    } else if (name.contains("date")) {
      value = date("yyyyMMdd");
    } else {
      value = "SAMPLE";
    }
    // A value longer than the maximum is cut, e.g. "SAMPLE" with a maximum of 2 gives "SA". A
    // short value is padded on the left to the minimum, e.g. numeric "7" with a minimum of 3 gives
    // "007", and "SAMPLE" with a minimum of 8 gives "XXSAMPLE".
    StringBuilder fitted = new StringBuilder(value.length() > max ? value.substring(0, max) : value);
    while (fitted.length() < min) {
      fitted.insert(0, type.matches("N\\d?|R") ? '0' : 'X');
    }
    return fitted.toString();
  }

  /**
   * Uniform pick; every list passed in is non-empty, because code lists are checked before the
   * call.
   */
  private static String pick(List<String> values) {
    return values.get(ThreadLocalRandom.current().nextInt(values.size()));
  }

  private String date(String pattern) {
    return now.format(DateTimeFormatter.ofPattern(pattern));
  }
}
