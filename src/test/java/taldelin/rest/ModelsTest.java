/*
 * Checks the model endpoints: the list of shipped models, and samples that must hold every segment
 * and validate cleanly. It also covers /validate, which answers an HTML table of errors together
 * with the matching 997 or CONTRL, and /validate/transformFromEdi, which gives JSON only for input
 * without errors.
 */
package taldelin.rest;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelsTest extends ApiTest {

  /**
   * Shared X12 header put in front of the hand-written transaction below.
   */
  private static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       "
      + "*240101*1200*U*00401*000000001*0*P*>~\nGS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010~\n";

  private static void assertContainsAll(String text, String... expected) {
    for (String e : expected) {
      assertTrue(text.contains(e), e + " in " + text);
    }
  }

  @Test
  void listModelsShowsTheShippedModels() throws Exception {
    assertContainsAll(get("/listModels", 200), "<tr><td>X12</td><td>850</td><td>004010</td><td>Purchase Order</td>",
        "<tr><td>EDIFACT</td><td>ORDERS</td><td>D96A</td><td>Purchase order message</td>");
  }

  @Test
  void samplesHoldEverySegmentAndValidate() throws Exception {
    String x12 = get("/sample/850/004010", 200);
    // Each line's text before the first '*' is its segment id; the sample holds every modelled
    // segment once, inside its envelope.
    assertEquals(List.of("ISA", "GS", "ST", "BEG", "REF", "DTM", "N1", "N3", "N4", "PO1", "PID", "CTT", "SE", "GE",
        "IEA"), x12.lines().map(s -> s.substring(0, s.indexOf('*'))).toList());
    // Random codes come from the model's own code lists, so a sample still validates without
    // errors.
    assertContainsAll(post("/validate", x12, 200), "No errors", "AK5*A~");
    String edifact = get("/sample/ORDERS/D96A", 200);
    assertContainsAll(edifact, "\nUNH+1+ORDERS:D:96A:UN'\nBGM+", "'\nNAD+", "'\nLIN+", "'\nQTY+", "'\nCNT+");
    // The apostrophe appears as &#39; because the report is HTML.
    assertContainsAll(post("/validate", edifact, 200), "No errors", "UCM+1+ORDERS:D:96A:UN+7&#39;");
    assertTrue(get("/sample/810/004010", 400).contains("No EDI model for 810 004010"));
  }

  @Test
  void validateReportsTheErrorsAndAcknowledgesThem() throws Exception {
    String report = post("/validate", edi("po-850-faulty.edi"), 200);
    // Splitting on the row opening gives one more piece than there are error rows, so this counts
    // three rows.
    assertEquals(3, report.split("<tr><td>").length - 1, report);
    // Each row holds segment id, segment position, element position and message; the same errors
    // reappear as AK3 and AK4 lines.
    assertContainsAll(report, "<tr><td>BEG</td><td>2</td><td></td><td>Mandatory segment missing</td></tr>",
        "<tr><td>N1</td><td>2</td><td>2</td><td>Data element too long</td></tr>",
        "<tr><td>PO1</td><td>5</td><td>3</td><td>Invalid code value</td></tr>",
        "AK2*850*0001~\nAK3*BEG*2**3~\nAK3*N1*2**8~\nAK4*2**5~\nAK3*PO1*5**8~\nAK4*3**7~\nAK5*R*5~\nAK9*R*1*1*0~");
    String clean = get("/validate?input=" + path("po-850.edi"), 200);
    // An error-free file produces no table cells at all.
    assertFalse(clean.contains("<td>"), clean);
    assertContainsAll(post("/validate?input=" + path("po-850-faulty.edi"), "", 200), "Mandatory segment missing");
    assertContainsAll(clean, "Model: X12 850 004010 Purchase Order", "AK9*A*2*2*2~", "AK9*A*1*1*1~");
    // Only the transaction whose type is changed to one with no model is rejected.
    String unsupported = post("/validate", edi("po-850.edi").replace("ST*850*0003", "ST*810*0003"), 200);
    assertContainsAll(unsupported, "No EDI model for 810 004010", "Transaction set not supported", "AK5*R*1~");
  }

  @Test
  void validateThenTransformGivesJsonOnlyWithoutErrors() throws Exception {
    assertTrue(post("/validate/transformFromEdi", edi("po-850.edi"), 200).startsWith("{\"interchanges\":[{"));
    assertTrue(post("/validate/transformFromEdi", edi("po-850-faulty.edi"), 200).contains("Mandatory segment missing"));
    assertTrue(post("/validate/transformFromEdi?input=" + path("po-850.edi"), "", 200).startsWith("{\"interchanges\""));
  }

  @Test
  void validationRules() throws Exception {
    // The SE count of 12 is right, so every reported error comes from segment content, such as
    // month 13 in BEG, a second BEG, hour 25 in DTM, and an unknown ZZZ.
    String x12 = ISA + """
        ST*850*0001~
        BEG*00*SA*PO-1**20241340~
        BEG*00*SA*PO-1**20240101~
        DTM*002*20240101*2561~
        ZZZ*1~
        N1*S~
        PO1*1*ABC*EA~
        PO1*2**EA~
        REF*DP*1~
        CTT*1*1*1~
        CTT*1~
        SE*12*0001~
        GE*1*1~
        IEA*1*000000001~
        """;
    assertContainsAll(post("/validate", x12, 200), "AK3*BEG*2**8~\nAK4*5**8~\nAK3*BEG*3**5~\nAK3*DTM*4**8~\n"
        + "AK4*3**9~\nAK3*ZZZ*5**6~\nAK3*N1*6**8~\nAK4*1**4~\nAK3*PO1*7**8~\nAK4*2**6~\nAK3*PO1*8**8~\nAK4*2**1~\n"
        + "AK3*REF*9**2~\nAK3*CTT*10**8~\nAK4*3**3~\nAK3*CTT*11**4~\nAK5*R*5~");
    // Dropping QTY's second component reports element 1.2 as a missing mandatory element.
    String edifact = post("/validate", edi("orders.edifact").replace("QTY+21:5'", "QTY+21'"), 200);
    assertContainsAll(edifact, "<tr><td>QTY</td><td>5</td><td>1.2</td><td>Mandatory data element missing</td>",
        "UCM+2+ORDERS:D:96A:UN+4&#39;\nUCS+5&#39;\nUCD+13+1:2&#39;");
    // The SE count is raised to match the inserted segment, so only the unknown segment inside the
    // loop is reported.
    String unknownInLoop = post("/validate", edi("po-850.edi").replaceFirst("N3", "MSG*CARE~\nN3")
        .replace("SE*10*0001", "SE*11*0001"), 200);
    assertEquals(1, unknownInLoop.split("<tr><td>").length - 1, unknownInLoop);
    assertContainsAll(unknownInLoop, "AK2*850*0001~\nAK3*MSG*4**6~\nAK5*R*5~");
  }
}
