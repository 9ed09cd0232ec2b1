/*
 * Builds the acknowledgment interchange for a received interchange. acknowledge picks and checks
 * the type, then either x12Acknowledgment writes one functional group per received group, or
 * contrl answers all messages in a single CONTRL. Both run findings on each transaction, which
 * puts the envelope checks ahead of whatever the caller's check function returns. segmentReports
 * turns segment and element findings into report segments, while a level-0 finding decides a
 * transaction's rejection code.
 */
package taldelin;

import taldelin.Finding.Problem;
import taldelin.exception.InvalidEdiException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds the acknowledgment of an interchange: 997 or 999 for X12, CONTRL for EDIFACT.
 * The envelope of each transaction is checked here; the caller may add the errors that it finds in the segments.
 */
final class Acknowledger {

  private static final String X12_999_VERSION = "005010X231A1";

  private Acknowledger() {
  }

  /**
   * @param interchange the interchange to acknowledge
   * @param ackType     997, 999 or CONTRL; null or blank for the standard's default
   * @param check       finds the errors in a transaction's segments and elements
   * @return the acknowledging interchange, back to the sender
   * @throws InvalidEdiException when the type does not fit the interchange's standard
   */
  static ObjectNode acknowledge(JsonNode interchange, String ackType, Function<JsonNode, List<Finding>> check) {
    boolean x12 = EdiTree.isX12(interchange);
    // The type is trimmed and upper-cased, so " 999 " becomes 999; without one, X12 gets 997 and
    // EDIFACT gets CONTRL.
    String type = Util.isPresent(ackType) ? ackType.strip().toUpperCase() : x12 ? "997" : "CONTRL";
    // X12 input accepts only 997 or 999 and EDIFACT only CONTRL, so a 999 for EDIFACT input fails
    // here before any output is built.
    if (x12 ? !type.equals("997") && !type.equals("999") : !type.equals("CONTRL")) {
      throw new InvalidEdiException("A " + type + " acknowledgment does not fit " + (x12 ? "X12" : "EDIFACT") + " input");
    }
    return x12 ? x12Acknowledgment(interchange, type.equals("999"), check) : contrl(interchange, check);
  }

  /**
   * The errors of a transaction: those of its envelope, then those that the check finds.
   */
  static List<Finding> findings(JsonNode transaction, Function<JsonNode, List<Finding>> check) {
    List<JsonNode> segments = EdiTree.list(transaction, "segments");
    JsonNode header = segments.get(0);
    JsonNode trailer = segments.get(segments.size() - 1);
    boolean x12 = EdiTree.id(header).equals("ST");
    List<Finding> findings = new ArrayList<>();
    // The trailer's first element must count every segment of the transaction, header and trailer
    // included: ST, BEG, PO1, SE needs SE01 of 4.
    if (!EdiTree.element(trailer, 1).equals(String.valueOf(segments.size()))) {
      findings.add(new Finding(Problem.SEGMENT_COUNT_MISMATCH, 0, EdiTree.id(header), 0, 0));
    }
    // The trailer's second element is compared with the header's control number, which is ST02 in
    // X12 and UNH01 in EDIFACT.
    if (!EdiTree.element(trailer, 2).equals(EdiTree.element(header, x12 ? 2 : 1))) {
      findings.add(new Finding(Problem.CONTROL_NUMBER_MISMATCH, 0, EdiTree.id(header), 0, 0));
    }
    // The acknowledge method of EdiService passes a check that finds nothing, so there only these
    // two envelope checks can produce findings.
    findings.addAll(check.apply(transaction));
    return findings;
  }

  private static ObjectNode x12Acknowledgment(JsonNode interchange, boolean is999,
      Function<JsonNode, List<Finding>> check) {
    List<ObjectNode> groups = new ArrayList<>();
    for (JsonNode group : EdiTree.list(interchange, "groups")) {
      JsonNode header = group.path("header");
      List<ObjectNode> body = new ArrayList<>();
      // AK1 echoes GS01 and GS06, and a 999 also echoes GS08; a 997 gets null in that place.
      body.add(EdiTree.segment("AK1", EdiTree.element(header, 1), EdiTree.element(header, 6),
          is999 ? EdiTree.element(header, 8) : null));
      List<JsonNode> transactions = EdiTree.list(group, "transactions");
      int accepted = 0;
      for (JsonNode transaction : transactions) {
        JsonNode st = EdiTree.list(transaction, "segments").get(0);
        List<Finding> findings = findings(transaction, check);
        body.add(EdiTree.segment("AK2", EdiTree.element(st, 1), EdiTree.element(st, 2),
            is999 ? EdiTree.element(st, 3) : null));
        body.addAll(segmentReports(findings, is999 ? "IK" : "AK"));
        // Only the first level-0 finding supplies the AK5 or IK5 code; a transaction with only
        // segment or element findings is rejected with code 5.
        Finding rejection = findings.stream().filter(f -> f.problem().level == 0).findFirst().orElse(null);
        accepted += findings.isEmpty() ? 1 : 0;
        body.add(EdiTree.segment(is999 ? "IK5" : "AK5", findings.isEmpty() ? "A" : "R",
            findings.isEmpty() ? null : rejection == null ? "5" : rejection.problem().x12Code));
      }
      String included = EdiTree.element(group.path("trailer"), 1);
      // AK9 is A when every transaction was accepted, R when none was, and P otherwise, so 3
      // transactions with 2 clean give P, 3, 3, 2. The included count is GE01 as sent, or the
      // received count when GE01 is empty. An empty group gives A, since 0 accepted equals 0
      // received.
      body.add(EdiTree.segment("AK9", accepted == transactions.size() ? "A" : accepted == 0 ? "R" : "P",
          included.isEmpty() ? transactions.size() : included, transactions.size(), accepted));
      ObjectNode st = EdiTree.segment("ST", is999 ? "999" : "997", "0001", is999 ? X12_999_VERSION : null);
      // The reply group uses functional identifier FA, with the received GS08 as version for a 997
      // or the fixed 005010 reference for a 999.
      groups.add(EdiTree.group(EdiTree.replyGroupHeader(header, "FA",
          is999 ? X12_999_VERSION : EdiTree.element(header, 8)), List.of(EdiTree.transaction(st, body))));
    }
    ObjectNode header = EdiTree.replyHeader(interchange.path("header"));
    // A 999 uses the 00501 envelope, so ISA11 and ISA12 are replaced whatever the received
    // interchange had.
    if (is999) {
      header.put("ISA11", "^");
      header.put("ISA12", "00501");
    }
    return EdiTree.interchange(header, groups);
  }

  private static ObjectNode contrl(JsonNode interchange, Function<JsonNode, List<Finding>> check) {
    JsonNode unb = interchange.path("header");
    List<ObjectNode> body = new ArrayList<>();
    int messages = 0;
    int rejected = 0;
    for (JsonNode group : EdiTree.list(interchange, "groups")) {
      for (JsonNode transaction : EdiTree.list(group, "transactions")) {
        JsonNode unh = EdiTree.list(transaction, "segments").get(0);
        List<Finding> findings = findings(transaction, check);
        Finding rejection = findings.stream().filter(f -> f.problem().level == 0).findFirst().orElse(null);
        messages++;
        rejected += findings.isEmpty() ? 0 : 1;
        // UCM echoes UNH01 and the UNH02 composite, with 7 for a message without findings and 4
        // otherwise, plus the EDIFACT code of its first level-0 finding.
        body.add(EdiTree.segment("UCM", EdiTree.element(unh, 1), unh.path("UNH02"), findings.isEmpty() ? "7" : "4",
            rejection == null ? null : rejection.problem().edifactCode));
        body.addAll(segmentReports(findings, "UC"));
      }
    }
    // UCI is inserted at the front after the loop because its code depends on all messages: 4 only
    // when at least one was rejected and every one was, so 2 of 2 rejected gives 4, 1 of 2 gives
    // 7, and no messages give 7.
    body.add(0, EdiTree.segment("UCI", EdiTree.element(unb, 5), unb.path("UNB02"), unb.path("UNB03"),
        rejected > 0 && rejected == messages ? "4" : "7"));
    ObjectNode unh = EdiTree.segment("UNH", "1", List.of("CONTRL", "D", "3", "UN"));
    return EdiTree.interchange(EdiTree.replyHeader(unb), List.of(EdiTree.group(null,
        List.of(EdiTree.transaction(unh, body)))));
  }

  /**
   * Reports the findings about segments, in segment order: AK3/AK4 ("AK"), IK3/IK4 ("IK") or UCS/UCD ("UC").
   */
  private static List<ObjectNode> segmentReports(List<Finding> findings, String kind) {
    boolean x12 = !kind.equals("UC");
    Map<String, List<Finding>> bySegment = new LinkedHashMap<>();
    // Level-0 findings are left out here. The sort is stable, so findings of one segment keep
    // their order, and the LinkedHashMap keeps the segments in position order.
    findings.stream().filter(f -> f.problem().level > 0).sorted(Comparator.comparingInt(Finding::segmentPosition))
        .forEach(f -> bySegment.computeIfAbsent(f.segmentPosition() + f.segmentId(), k -> new ArrayList<>()).add(f));
    List<ObjectNode> reports = new ArrayList<>();
    for (List<Finding> segmentFindings : bySegment.values()) {
      Finding first = segmentFindings.get(0);
      List<Finding> segmentLevel = segmentFindings.stream().filter(f -> f.problem().level == 1).toList();
      // Each level-1 finding gets its own segment report; a segment with only element findings
      // still gets one, with code 8 in X12 and no code in EDIFACT.
      for (Finding f : segmentLevel.isEmpty() ? List.of(first) : segmentLevel) {
        String code = f.problem().level == 1 ? code(f, x12) : x12 ? "8" : null;
        reports.add(x12 ? EdiTree.segment(kind + "3", first.segmentId(), first.segmentPosition(), null, code)
            : EdiTree.segment("UCS", first.segmentPosition(), code));
      }
      for (Finding f : segmentFindings) {
        // A component finding is reported with element and component positions, such as [3, 2],
        // otherwise with the element position alone.
        Object position = f.componentPosition() > 0
            ? List.of(f.elementPosition(), f.componentPosition()) : f.elementPosition();
        if (f.problem().level == 2) {
          // A segment's element reports always follow its segment reports; UCD puts the code
          // before the position, AK4 and IK4 the position first.
          reports.add(x12 ? EdiTree.segment(kind + "4", position, null, code(f, x12))
              : EdiTree.segment("UCD", code(f, x12), position));
        }
      }
    }
    return reports;
  }

  private static String code(Finding finding, boolean x12) {
    return x12 ? finding.problem().x12Code : finding.problem().edifactCode;
  }
}
