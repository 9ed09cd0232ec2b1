/*
 * Starts the whole application on a free port, posts to /shutdown over real HTTP, and checks both
 * the reply text and that the Spring context then closes.
 */
package taldelin.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShutdownTest {

  @Test
  void shutdownAnswersAndEndsTheApplication() throws Exception {
    // The port value 0 lets the embedded server pick any free port, so the test cannot clash with
    // another server; the port it chose is read back on the next line.
    ConfigurableApplicationContext application = SpringApplication.run(TaldeLinApplication.class, "--server.port=0");
    int port = ((WebServerApplicationContext) application).getWebServer().getPort();
    HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://localhost:" + port + "/shutdown")).POST(HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString());
    assertTrue(answer.body().contains("Shutting down"), answer.body());
    // Polls up to 100 times at 100 ms, giving the context about ten seconds to close after the
    // reply was sent, and stops early once it is no longer active.
    for (int i = 0; i < 100 && application.isActive(); i++) {
      Thread.sleep(100);
    }
    assertFalse(application.isActive());
  }
}
