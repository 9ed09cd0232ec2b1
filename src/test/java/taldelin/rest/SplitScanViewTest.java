/*
 * Exercises the split, scan and view endpoints against sample X12 and EDIFACT files, using the
 * request helpers inherited from ApiTest. Split writes into the JUnit temporary directory, which
 * is created fresh for each test, so names such as split-0001.edi never collide between tests.
 * Scan is checked as JSON and, when HTML is accepted, as an HTML table. View is checked through
 * its select form and a multipart upload.
 */
package taldelin.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SplitScanViewTest extends ApiTest {

  private static final ObjectMapper JSON = new ObjectMapper();

  @TempDir
  Path directory;

  @Test
  void splitWritesAnInterchangePerTransaction() throws Exception {
    // po-850.edi holds three transactions, so three numbered files are expected. The GE*1 and
    // IEA*1 trailers checked below show that each file keeps the original group and interchange
    // control numbers but counts only its own single group and transaction.
    JsonNode answer = JSON.readTree(post("/split?outputDirectory=" + directory, edi("po-850.edi"), 200));
    assertEquals("[\"split-0001.edi\",\"split-0002.edi\",\"split-0003.edi\"]", answer.get("filesWritten").toString());
    String second = Files.readString(directory.resolve("split-0002.edi"));
    assertTrue(second.contains("GS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010~\nST*850*0002~\n")
        && second.endsWith("SE*8*0002~\nGE*1*1~\nIEA*1*000000001~\n"), second);
    String third = Files.readString(directory.resolve("split-0003.edi"));
    assertTrue(third.endsWith("SE*8*0003~\nGE*1*2~\nIEA*1*000000001~\n"), third);
    // Feeding a split file back to /transformFromEdi shows that it parses as a complete
    // interchange on its own.
    assertTrue(post("/transformFromEdi", third, 200).contains("\"transactions\":[{\"segments\":[{\"id\":\"ST\""));
  }

  @Test
  void splitNamesFollowThePatternForEdifactToo() throws Exception {
    // The run of zeros in the pattern takes the sequence number, so po-00000.x12 gives
    // po-00001.x12 for the first transaction; the three-zero pattern below is refused with a 400.
    String answer = post("/split?namingPattern=po-00000.x12&outputDirectory=" + directory, edi("orders.edifact"), 200);
    assertEquals("[\"po-00001.x12\",\"po-00002.x12\"]", JSON.readTree(answer).get("filesWritten").toString());
    String second = Files.readString(directory.resolve("po-00002.x12"));
    assertTrue(second.startsWith("UNA:+.? '\nUNB+UNOA:3+SENDER:ZZ+RECEIVER:ZZ+240101:1200+REF001'\nUNH+2+")
        && second.endsWith("UNT+7+2'\nUNZ+1+REF001'\n"), second);
    assertTrue(post("/split?namingPattern=po-000.x12", edi("orders.edifact"), 400).contains("no run of four"));
    // With input= the file is read from that path instead of the body. The answer must match,
    // except that a field shown as null for a posted body now holds the input path.
    assertEquals(answer.replace("null", path("orders.edifact").toString()), post("/split?namingPattern=po-00000.x12"
        + "&input=" + path("orders.edifact") + "&outputDirectory=" + directory, "", 200));
  }

  @Test
  void scanSummarisesAsJsonOrHtml() throws Exception {
    // The first interchange is picked, and its groups are dropped from a copy so that the envelope
    // fields can be compared on their own.
    JsonNode scan = JSON.readTree(post("/scan", edi("po-850.edi"), 200)).at("/interchanges/0");
    assertEquals("{\"standard\":\"X12\",\"sender\":\"SENDER\",\"receiver\":\"RECEIVER\",\"date\":\"240101\","
        + "\"time\":\"1200\",\"controlNumber\":\"000000001\"}", ((ObjectNode) scan.deepCopy()).without("groups").toString());
    // Group 1 is the second GS, with control number 2, and it carries only transaction 0003,
    // counted at eight segments.
    assertEquals("{\"functionalIdentifier\":\"PO\",\"sender\":\"SENDER\",\"receiver\":\"RECEIVER\","
        + "\"version\":\"004010\",\"date\":\"20240101\",\"time\":\"1200\",\"controlNumber\":\"2\",\"transactions\":"
        + "[{\"type\":\"850\",\"controlNumber\":\"0003\",\"segmentCount\":8}]}", scan.at("/groups/1").toString());
    String html = call(MockMvcRequestBuilders.post("/scan").contentType(MediaType.TEXT_PLAIN)
        .accept(MediaType.TEXT_HTML).content(edi("orders.edifact")), 200);
    assertTrue(html.contains("<tr><th>controlNumber</th><td>REF001</td></tr>")
        && html.contains("<tr><th>type</th><td>ORDERS</td></tr>"), html);
    assertTrue(post("/scan", "not EDI", 400).contains("neither X12"));
    assertEquals(post("/scan", edi("po-850.edi"), 200), post("/scan?input=" + path("po-850.edi"), "", 200));
  }

  @Test
  void viewShowsTheUploadedSegments() throws Exception {
    assertTrue(get("/view/select", 200).contains("<form method=\"post\" action=\"uploaded\""));
    // A&B replaces the escaped ACME?+CO name, so the page must show it escaped as A&amp;B. The
    // empty cell stands for the blank element before it.
    String page = call(MockMvcRequestBuilders.multipart("/view/uploaded").file(new MockMultipartFile("file",
        "orders.edifact", "text/plain", edi("orders.edifact").replace("ACME?+CO", "A&B").getBytes())), 200);
    assertTrue(page.contains("<title>orders.edifact</title>"), page);
    assertTrue(page.contains("<tr><th>NAD</th><td>BY</td><td>BUYER1::9</td><td></td><td>A&amp;B</td></tr>"), page);
  }
}
