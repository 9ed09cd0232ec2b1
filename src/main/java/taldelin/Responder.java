/*
 * Builds reply trees for X12 input. Each interchange that holds transactions of the requested type
 * gets one reply interchange with sender and receiver swapped, holding one group with one answer
 * transaction per matching transaction. respond walks the tree and wraps what a body builder
 * returns in ST/SE, GS/GE and ISA/IEA through EdiTree, whose trailers count the segments,
 * transactions and groups. The two body builders read the source segments in order, keep the
 * latest names or header seen, and look up statuses in a map keyed by claim or line identifier.
 */
package taldelin;

import taldelin.exception.InvalidEdiException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Answers X12 transactions: 837 claims with a 277CA, 850 purchase orders with an 855.
 */
final class Responder {

  private Responder() {
  }

  /**
   * @param tree     the native tree of the claims
   * @param statuses 277CA status (STC01) by claim identifier; claims not named are accepted (A2:20)
   * @return the 277CA interchanges, back to the senders
   * @throws InvalidEdiException when the input holds no 837
   */
  static ObjectNode x837To277(JsonNode tree, Map<String, String> statuses) {
    // HN becomes GS01 of the reply group, and the version goes into both ST03 and GS08.
    return respond(tree, "837", "277", "HN", "005010X214", claims -> claimStatus(claims, statuses));
  }

  /**
   * @param tree     the native tree of the purchase orders
   * @param statuses ACK01 code by line identifier (PO101); lines not named are accepted (IA)
   * @return the 855 interchanges, back to the senders
   * @throws InvalidEdiException when the input holds no 850
   */
  static ObjectNode x850To855(JsonNode tree, Map<String, String> statuses) {
    // With no version, ST03 is left out because segment skips null elements, and GS08 is copied
    // from the source group.
    return respond(tree, "850", "855", "PR", null, order -> orderAcknowledgment(order, statuses));
  }

  /**
   * Answers each transaction of the given type with one of the answer's type, in a group per interchange.
   */
  private static ObjectNode respond(JsonNode tree, String type, String answerType, String functionalIdentifier,
      String version, Function<List<JsonNode>, List<ObjectNode>> answer) {
    List<ObjectNode> interchanges = new ArrayList<>();
    for (JsonNode interchange : EdiTree.list(tree, "interchanges")) {
      List<ObjectNode> transactions = new ArrayList<>();
      // Keeps the header of the last group that holds a match; the reply group's sender and
      // receiver are taken from it.
      JsonNode groupHeader = null;
      for (JsonNode group : EdiTree.list(interchange, "groups")) {
        for (JsonNode transaction : EdiTree.list(group, "transactions")) {
          List<JsonNode> segments = EdiTree.list(transaction, "segments");
          // Only ST01 is compared; other transaction types in the interchange get no answer.
          if (EdiTree.id(segments.get(0)).equals("ST") && EdiTree.element(segments.get(0), 1).equals(type)) {
            groupHeader = group.path("header");
            // Control numbers restart at 0001 in each reply interchange and count only answered
            // transactions; EdiTree.transaction copies this value into SE02.
            String control = String.format("%04d", transactions.size() + 1);
            // The answer builder gets all of the source transaction's segments, ST and SE
            // included.
            transactions.add(EdiTree.transaction(EdiTree.segment("ST", answerType, control, version),
                answer.apply(segments)));
          }
        }
      }
      // An interchange without a match gets no reply.
      if (groupHeader != null) {
        String groupVersion = version == null ? EdiTree.element(groupHeader, 8) : version;
        interchanges.add(EdiTree.interchange(EdiTree.replyHeader(interchange.path("header")), List.of(
            EdiTree.group(EdiTree.replyGroupHeader(groupHeader, functionalIdentifier, groupVersion), transactions))));
      }
    }
    if (interchanges.isEmpty()) {
      throw new InvalidEdiException("The input holds no " + type);
    }
    return EdiTree.tree(interchanges);
  }

  /**
   * The 277CA body: information source, information receiver, then each billing provider with its claims.
   */
  private static List<ObjectNode> claimStatus(List<JsonNode> claims, Map<String, String> statuses) {
    LocalDateTime now = LocalDateTime.now();
    String today = now.format(DateTimeFormatter.BASIC_ISO_DATE);
    // Names not yet seen are an empty node, so their elements read as empty strings and segment
    // leaves them out.
    JsonNode receiver = EdiTree.JSON.createObjectNode();
    JsonNode submitter = receiver;
    JsonNode provider = receiver;
    JsonNode patient = receiver;
    String reference = "";
    List<ObjectNode> body = new ArrayList<>();
    List<ObjectNode> claimSegments = new ArrayList<>();
    JsonNode answeredProvider = null;
    // HL 1 and HL 2 are the fixed source and receiver levels written below, so provider and
    // patient levels start at 3.
    int hl = 2;
    int providerHl = 0;
    boolean dated = true;
    for (JsonNode segment : claims) {
      String id = EdiTree.id(segment);
      String qualifier = EdiTree.element(segment, 1);
      if (id.equals("BHT")) {
        reference = EdiTree.element(segment, 3);
      } else if (id.equals("NM1") && qualifier.equals("40")) {
        receiver = segment;
      } else if (id.equals("NM1") && qualifier.equals("41")) {
        submitter = segment;
      } else if (id.equals("NM1") && qualifier.equals("85")) {
        provider = segment;
      } else if (id.equals("NM1") && (qualifier.equals("IL") || qualifier.equals("QC"))) {
        patient = segment;
      } else if (id.equals("CLM")) {
        // Compared by identity, so each NM1*85 read since the last claim opens a new provider
        // level. Example: two claims under one provider give HL 3 for the provider and HL 4 and 5,
        // each with parent 3; a third claim after another NM1*85 gives HL 6 and 7.
        if (provider != answeredProvider) {
          answeredProvider = provider;
          providerHl = ++hl;
          claimSegments.add(EdiTree.segment("HL", hl, 2, "19", "1"));
          claimSegments.add(EdiTree.segment("NM1", "85", "2", EdiTree.element(provider, 3), null, null, null, null,
              "XX", EdiTree.element(provider, 9)));
        }
        // Keyed by CLM01; a status holds STC01's components joined by ':' and is split into a
        // composite, so A2:20 becomes A2 and 20.
        String status = statuses.getOrDefault(EdiTree.element(segment, 1), "A2:20");
        claimSegments.add(EdiTree.segment("HL", ++hl, providerHl, "PT"));
        claimSegments.add(EdiTree.segment("NM1", "QC", "1", EdiTree.element(patient, 3), EdiTree.element(patient, 4),
            EdiTree.element(patient, 5), null, null, "MI", EdiTree.element(patient, 9)));
        claimSegments.add(EdiTree.segment("TRN", "2", EdiTree.element(segment, 1)));
        claimSegments.add(EdiTree.segment("STC", List.of(status.split(":")), today,
            status.matches("A[3678](:.*)?") ? "U" : "WQ", EdiTree.element(segment, 2)));
        // Lets only the first DTP*472 after this claim be copied, with its format qualifier and
        // value.
        dated = false;
      } else if (id.equals("DTP") && qualifier.equals("472") && !dated) {
        claimSegments.add(EdiTree.segment("DTP", "472", EdiTree.element(segment, 2), EdiTree.element(segment, 3)));
        dated = true;
      }
    }
    // Built after the walk from the last BHT, NM1*40 and NM1*41 read; the source's NM1*40 becomes
    // the AY level and its NM1*41 the receiver level.
    body.add(EdiTree.segment("BHT", "0085", "08", reference, today,
        now.format(DateTimeFormatter.ofPattern("HHmm")), "TH"));
    body.add(EdiTree.segment("HL", "1", null, "20", "1"));
    body.add(EdiTree.segment("NM1", "AY", "2", EdiTree.element(receiver, 3), null, null, null, null, "46",
        EdiTree.element(receiver, 9)));
    body.add(EdiTree.segment("HL", "2", "1", "21", "1"));
    body.add(EdiTree.segment("NM1", "41", "2", EdiTree.element(submitter, 3), null, null, null, null, "46",
        EdiTree.element(submitter, 9)));
    body.addAll(claimSegments);
    return body;
  }

  /**
   * The 855 body: BAK, each PO1 line with its ACK, and CTT.
   */
  private static List<ObjectNode> orderAcknowledgment(List<JsonNode> order, Map<String, String> statuses) {
    List<ObjectNode> lines = new ArrayList<>();
    // Without a BEG, BAK03 and BAK04 read as empty and are left out.
    JsonNode beg = EdiTree.JSON.createObjectNode();
    boolean changed = false;
    int count = 0;
    for (JsonNode segment : order) {
      if (EdiTree.id(segment).equals("BEG")) {
        beg = segment;
      } else if (EdiTree.id(segment).equals("PO1")) {
        String status = statuses.getOrDefault(EdiTree.element(segment, 1), "IA");
        // A single line with a status other than IA makes BAK02 AC; otherwise it is AD.
        changed |= !status.equals("IA");
        count++;
        // Copied so that the reply tree does not share this node with the input.
        lines.add(segment.deepCopy());
        // ACK02 and ACK03 repeat the line's PO102 and PO103.
        lines.add(EdiTree.segment("ACK", status, EdiTree.element(segment, 2), EdiTree.element(segment, 3)));
      }
    }
    List<ObjectNode> body = new ArrayList<>();
    // BAK03 and BAK04 are taken from BEG03 and BEG05.
    body.add(EdiTree.segment("BAK", "00", changed ? "AC" : "AD", EdiTree.element(beg, 3), EdiTree.element(beg, 5)));
    body.addAll(lines);
    // CTT01 counts the PO1 lines, not the segments.
    body.add(EdiTree.segment("CTT", count));
    return body;
  }
}
