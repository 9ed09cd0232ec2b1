/*
 * Checks /acknowledge: X12 input gets a 997, or a 999 when asked, per functional group, and
 * EDIFACT input gets a CONTRL. Envelope faults turn into rejections of single transactions, and an
 * acknowledgment type that does not fit the input's standard is refused. Results are compared
 * through body(), which drops envelope lines.
 */
package taldelin.rest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AcknowledgeTest extends ApiTest {

  /**
   * The segments of an acknowledgment without the envelope, whose dates and control numbers change.
   */
  private String body(String acknowledgment) throws Exception {
    // Each acknowledgment must itself parse through /transformFromEdi, so the output is checked as
    // EDI as well.
    post("/transformFromEdi", acknowledgment, 200);
    return String.join("", acknowledgment.lines()
        .filter(s -> !s.matches("(ISA|GS|GE|IEA|UNA|UNB|UNZ)\\W.*")).map(s -> s + "\n").toList());
  }

  @Test
  void x12GetsA997OrA999PerGroup() throws Exception {
    String ack = post("/acknowledge", edi("po-850.edi"), 200);
    // Sender and receiver are swapped relative to the input.
    assertTrue(ack.startsWith("ISA*00*          *00*          *ZZ*RECEIVER       *ZZ*SENDER         *"), ack);
    assertTrue(ack.contains("\nGS*FA*RECEIVER*SENDER*") && ack.contains("*X*004010~\n"), ack);
    // The input holds two groups: AK1 control numbers 1 and 2, with two transactions and then one.
    assertEquals("""
        ST*997*0001~
        AK1*PO*1~
        AK2*850*0001~
        AK5*A~
        AK2*850*0002~
        AK5*A~
        AK9*A*2*2*2~
        SE*8*0001~
        ST*997*0001~
        AK1*PO*2~
        AK2*850*0003~
        AK5*A~
        AK9*A*1*1*1~
        SE*6*0001~
        """, body(ack));
    String ack999 = get("/acknowledge?ack=999&input=" + path("po-850.edi"), 200);
    // A 997 carries "U" and version 00401 in ISA, while a 999 carries "^" and 00501.
    assertTrue(ack.contains("*U*00401*") && ack999.contains("*^*00501*"), ack999);
    // Reading the input from a path given as a query parameter, with an empty body, gives the same
    // segments as posting the text.
    assertEquals(body(ack), body(post("/acknowledge?input=" + path("po-850.edi"), "", 200)));
    assertTrue(body(ack999).startsWith("ST*999*0001*005010X231A1~\nAK1*PO*1*004010~\nAK2*850*0001~\nIK5*A~\n"), ack999);
  }

  @Test
  void envelopeErrorsRejectTheTransaction() throws Exception {
    // A wrong SE count rejects only transaction 0002, and AK9 then reports 2 included, 2 received
    // and 1 accepted.
    String wrongCount = post("/acknowledge", edi("po-850.edi").replace("SE*8*0002", "SE*9*0002"), 200);
    assertTrue(body(wrongCount).contains("AK2*850*0002~\nAK5*R*4~\nAK9*P*2*2*1~\n"), wrongCount);
    String wrongControl = post("/acknowledge?ack=999", edi("po-850.edi").replace("SE*8*0003", "SE*8*0009"), 200);
    assertTrue(body(wrongControl).contains("AK2*850*0003~\nIK5*R*3~\nAK9*R*1*1*0~\n"), wrongControl);
    String edifact = post("/acknowledge", edi("orders.edifact").replace("UNT+7+2", "UNT+6+2"), 200);
    assertTrue(body(edifact).contains("UCI+REF001+SENDER:ZZ+RECEIVER:ZZ+7'\nUCM+1+ORDERS:D:96A:UN+7'\n"
        + "UCM+2+ORDERS:D:96A:UN+4+29'\n"), edifact);
  }

  @Test
  void edifactGetsAContrl() throws Exception {
    String contrl = post("/acknowledge", edi("orders.edifact"), 200);
    assertTrue(contrl.startsWith("UNA:+.? '\nUNB+UNOA:3+RECEIVER:ZZ+SENDER:ZZ+"), contrl);
    assertEquals("""
        UNH+1+CONTRL:D:3:UN'
        UCI+REF001+SENDER:ZZ+RECEIVER:ZZ+7'
        UCM+1+ORDERS:D:96A:UN+7'
        UCM+2+ORDERS:D:96A:UN+7'
        UNT+5+1'
        """, body(contrl));
    // `two` is the acknowledgment of a doubled input, and it must parse as two interchanges.
    String two = post("/acknowledge", edi("orders.edifact").substring(10).repeat(2), 200);
    assertTrue(post("/transformFromEdi", two, 200).matches("\\{\"interchanges\":\\[(\\{\"header.*){2}"), two);
  }

  @Test
  void anAcknowledgmentThatDoesNotFitTheStandardIsRefused() throws Exception {
    assertTrue(post("/acknowledge?ack=CONTRL", edi("po-850.edi"), 400).contains("does not fit X12"));
    assertTrue(post("/acknowledge?ack=997", edi("orders.edifact"), 400).contains("does not fit EDIFACT"));
  }
}
