/*
 * Checks round trips between EDI text and its JSON or XML form through /transformFromEdi and
 * /transformToEdi. It also covers how delimiters are detected, JSONata queries over the converted
 * tree, and the errors returned for broken input. The helper transaction walks the JSON down to
 * one transaction's segment array, and toEdi posts a JSON or XML body back and expects a 200.
 * JsonataService is injected so that a query can be registered before the endpoint that names it
 * is called.
 */
package taldelin.rest;

import taldelin.jsonata.JsonataQuery;
import taldelin.rest.service.JsonataService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransformTest extends ApiTest {

  private static final ObjectMapper JSON = new ObjectMapper();

  @Autowired
  private JsonataService jsonataService;

  /**
   * Indexes count from zero and always use the first interchange. A path that does not exist
   * yields Jackson's missing node rather than an exception.
   */
  private JsonNode transaction(String json, int group, int transaction) throws Exception {
    return JSON.readTree(json).at("/interchanges/0/groups/" + group + "/transactions/" + transaction + "/segments");
  }

  private String toEdi(String body, MediaType type) throws Exception {
    return call(MockMvcRequestBuilders.post("/transformToEdi").contentType(type).content(body), 200);
  }

  @Test
  void x12ToJsonAndXmlAndBack() throws Exception {
    String edi = edi("po-850.edi");
    String json = post("/transformFromEdi", edi, 200);
    // Each segment becomes an object holding its id plus one key per element, named by the segment
    // and the element's position.
    assertEquals("{\"id\":\"BEG\",\"BEG01\":\"00\",\"BEG02\":\"SA\",\"BEG03\":\"PO-2\",\"BEG05\":\"20240102\"}",
        transaction(json, 0, 1).get(1).toString());
    assertTrue(post("/transformFromEdi?formatted=true", edi, 200).contains("{\n  \"interchanges\" : [ {"));
    assertEquals(json, get("/transformFromEdi?input=" + path("po-850.edi"), 200));
    // Converting back to EDI must reproduce the input exactly, including terminators and newlines.
    assertEquals(edi, toEdi(json, MediaType.APPLICATION_JSON));
    String xml = call(MockMvcRequestBuilders.post("/transformFromEdi").contentType(MediaType.TEXT_PLAIN)
        .accept(MediaType.APPLICATION_XML).content(edi), 200);
    assertTrue(xml.startsWith("<edi><interchanges><header><id>ISA</id><ISA01>00</ISA01>"), xml);
    assertEquals(edi, toEdi(xml, MediaType.APPLICATION_XML));
  }

  @Test
  void edifactToJsonAndXmlAndBack() throws Exception {
    String edi = edi("orders.edifact");
    String json = post("/transformFromEdi", edi, 200);
    JsonNode segments = transaction(json, 0, 0);
    // Composite elements become arrays of their components. Release characters are removed, so
    // ACME?+CO reads as ACME+CO.
    assertEquals("[\"137\",\"20240101\",\"102\"]", segments.get(2).get("DTM01").toString());
    assertEquals("ACME+CO", segments.get(3).get("NAD04").asText());
    assertEquals(edi, toEdi(json, MediaType.APPLICATION_JSON));
    String xml = call(MockMvcRequestBuilders.get("/transformFromEdi?input=" + path("orders.edifact"))
        .accept(MediaType.APPLICATION_XML), 200);
    assertEquals(edi, toEdi(xml, MediaType.APPLICATION_XML));
    // substring(10) drops the nine-character UNA string and its newline. Repeating the rest gives
    // two back-to-back interchanges, which must survive a round trip through JSON.
    String twoInterchanges = post("/transformFromEdi", edi.substring(10).repeat(2), 200);
    assertEquals(twoInterchanges, post("/transformFromEdi", toEdi(twoInterchanges, MediaType.APPLICATION_JSON), 200));
  }

  @Test
  void delimitersComeFromTheIsaAndTheUna() throws Exception {
    String json = post("/transformFromEdi", edi("po-850.edi"), 200);
    // X12 delimiters are read from the ISA segment, so swapping * and ~ for | and ! must give the
    // same JSON.
    assertEquals(json, post("/transformFromEdi", edi("po-850.edi").replace('*', '|').replace('~', '!'), 200));
    String edifact = edi("orders.edifact");
    // Rebuilds the EDIFACT with a different UNA: # separates components, * separates elements, the
    // comma is the decimal mark, ! is the release character and ~ ends segments. The escaped plus
    // is routed through % so that the plain + replacement does not touch it.
    String other = "UNA#*,! ~" + edifact.substring(9).replace("?+", "%").replace(':', '#').replace('+', '*')
        .replace('\'', '~').replace("%", "!+");
    assertEquals(post("/transformFromEdi", edifact, 200), post("/transformFromEdi", other, 200));
    String claims = post("/transformFromEdi", edi("claims-837.edi"), 200);
    assertEquals("[\"HC\",\"99213\"]", transaction(claims, 0, 0).get(13).get("SV101").toString());
    // ISA16, the component separator, is : in the 837 file, which is why SV101 splits into an
    // array.
    assertEquals(":", JSON.readTree(claims).at("/interchanges/0/header/ISA16").asText());
  }

  @Test
  void ediThroughARegisteredQuery() throws Exception {
    // The path runs through every interchange, group and transaction, so the three BEG03 values
    // come back as one flat array.
    jsonataService.register(new JsonataQuery("poNumbers",
        "$.interchanges.groups.transactions.segments[id='BEG'].BEG03"));
    String result = post("/transformFromEdi/jsonata?query=poNumbers", edi("po-850.edi"), 200);
    assertEquals("[\"PO-1\",\"PO-2\",\"PO-3\"]", JSON.readTree(result).toString());
    assertTrue(post("/transformFromEdi/jsonata?query=unknown", edi("po-850.edi"), 400).contains("unknown"));
  }

  @Test
  void inputThatIsNotEdiOrHasABrokenEnvelopeIsRefused() throws Exception {
    String x12 = edi("po-850.edi");
    // Each pair holds a broken input and the text its error message must contain. For example, the
    // first 90 characters of the X12 file cut the ISA short of its fixed 106.
    String[][] cases = {
        {"hello", "neither X12"},
        {x12.substring(0, 90), "not 106 characters"},
        {x12.replace("IEA*2*000000001~\n", ""), "has no IEA"},
        {x12.replace("SE*8*0003~\n", "").replace("GE*1*2~\n", "").replace("IEA*2*000000001~\n", ""), "has no SE"},
        {x12.replace("GS*PO*SENDER*RECEIVER*20240101*1200*2*X*004010~\n", ""), "ST outside a functional group"},
        {x12.replace("GE*2*1~\n", ""), "GS before the GE"},
        {x12 + "GS*PO~\n", "GS outside an interchange"},
        {edi("orders.edifact").replace("UNZ+2+REF001'", "BGM+220'"), "BGM outside a transaction"}};
    for (String[] c : cases) {
      String error = post("/transformFromEdi", c[0], 400);
      assertTrue(error.contains(c[1]), c[1] + ": " + error);
    }
    // An empty input parameter with no body counts as no input at all and is refused.
    assertTrue(get("/transformFromEdi?input=", 400).contains("neither EDI text nor input path"));
  }
}
