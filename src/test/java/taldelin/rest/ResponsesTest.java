/*
 * Checks the response generators: a 277 for 837 claims and an 855 for 850 orders, optionally
 * steered by a supplemental JSON file named by path. Every answer goes through checked(), which
 * acknowledges it and requires all transactions to be accepted, so the generated counts and
 * envelopes are verified too.
 */
package taldelin.rest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResponsesTest extends ApiTest {

  /**
   * JUnit gives each test a fresh directory for its supplemental file.
   */
  @TempDir
  Path directory;

  /**
   * Returns the written file's path, which is passed as the supplementalData query parameter.
   */
  private Path supplementalData(String json) throws Exception {
    return Files.writeString(directory.resolve("supplemental.json"), json);
  }

  /**
   * The answer, once its counts are checked by acknowledging it.
   */
  private String checked(String answer) throws Exception {
    String ack = post("/acknowledge", answer, 200);
    // Any rejected transaction in the answer fails the test.
    assertTrue(ack.contains("AK5*A~") && !ack.contains("AK5*R"), ack);
    return answer;
  }

  @Test
  void claimsGetA277ca() throws Exception {
    String answer = checked(post("/respondTo837/277", edi("claims-837.edi"), 200));
    assertTrue(answer.contains("*ZZ*PAYER          *ZZ*SUBMITTER      *") && answer.contains("*X*005010X214~\n"
        + "ST*277*0001*005010X214~\nBHT*0085*08*BATCH1*"), answer);
    assertTrue(answer.contains("*TH~\nHL*1**20*1~\nNM1*AY*2*PAYER INC*****46*P456~\nHL*2*1*21*1~\n"
        + "NM1*41*2*CLINIC SUBMITTER*****46*S123~\nHL*3*2*19*1~\nNM1*85*2*GOOD HEALTH CLINIC*****XX*1234567893~\n"
        + "HL*4*3*PT~\nNM1*QC*1*DOE*JANE****MI*M001~\nTRN*2*CLAIM-1~\nSTC*A2:20*"), answer);
    assertTrue(answer.contains("*WQ*150~\nDTP*472*D8*20240105~\nHL*5*3*PT~\nNM1*QC*1*ROE*RICHARD****MI*M002~\n"
        + "TRN*2*CLAIM-2~\nSTC*A2:20*"), answer);
    // Splitting on the status marker counts three claims with the default status.
    assertEquals(3, answer.split("STC\\*A2:20\\*").length - 1, answer);
    // A claim id key overrides the status of that claim only.
    String rejected = checked(post("/respondTo837/277?supplementalData=" + supplementalData("{\"CLAIM-3\": \"A3:21\"}"),
        edi("claims-837.edi"), 200));
    assertTrue(rejected.contains("TRN*2*CLAIM-3~\nSTC*A3:21*") && rejected.contains("*U*200~\nDTP*472*D8*20240107~"),
        rejected);
  }

  @Test
  void ordersGetAn855() throws Exception {
    String answer = checked(post("/respondTo850/855", edi("po-850.edi"), 200));
    // By default every order line is acknowledged with its quantity, and CTT counts the three
    // lines.
    assertTrue(answer.contains("\nGS*PR*RECEIVER*SENDER*") && answer.contains("\nST*855*0001~\nBAK*00*AD*PO-1*20240101~\n"
        + "PO1*1*10*EA*9.95**VP*W-100~\nACK*IA*10*EA~\nPO1*2*5*CA*9.95**VP*W-200~\nACK*IA*5*CA~\n"
        + "PO1*3*1*EA*9.95**VP*W-300~\nACK*IA*1*EA~\nCTT*3~\nSE*10*0001~\nST*855*0002~\n"), answer);
    String changed = checked(post("/respondTo850/855?supplementalData=" + supplementalData("{\"2\": \"IR\"}"),
        edi("po-850.edi"), 200));
    assertTrue(changed.contains("BAK*00*AC*PO-1*20240101~") && changed.contains("ACK*IR*5*CA~"), changed);
    assertTrue(changed.contains("BAK*00*AD*PO-2*20240102~"), changed);
  }

  @Test
  void theWrongTransactionOrNoInputIsRefused() throws Exception {
    // A wrong transaction type or no input at all gives 400, while an unreadable supplemental file
    // gives 500.
    assertTrue(post("/respondTo837/277", edi("po-850.edi"), 400).contains("holds no 837"));
    assertTrue(post("/respondTo850/855", edi("claims-837.edi"), 400).contains("holds no 850"));
    assertTrue(post("/respondTo850/855", "", 400).contains("neither EDI text nor input path"));
    assertTrue(post("/respondTo837/277?supplementalData=/no/such.json", edi("claims-837.edi"), 500)
        .contains("Unable to read supplemental data /no/such.json"));
  }
}
