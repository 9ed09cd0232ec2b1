package taldelin.rest;

import taldelin.rest.service.JsonataService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.html.Anchor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Spring context shared by the API tests, and their way to call it.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ApiTest {

  @Autowired
  protected MockMvc mvc;

  @Autowired
  private TaldelinProperties properties;

  @Autowired
  private JsonataService jsonataService;

  /**
   * Contexts of several tests live side by side: this test's settings are put in force again.
   */
  @BeforeEach
  void handSettingsToConfig() {
    new TaldelinPropertiesAdapter(properties, jsonataService);
  }

  /**
   * @return the content of an EDI file in src/test/resources/edi
   */
  static String edi(String name) throws IOException {
    return Files.readString(path(name));
  }

  static Path path(String name) {
    return Path.of("src/test/resources/edi", name);
  }

  /**
   * The texts and link targets of a view and of all below it.
   */
  static String texts(Component component) {
    String own = component instanceof Anchor anchor ? anchor.getHref() + " " + anchor.getText()
        : component instanceof HasText hasText ? hasText.getText() : "";
    return own + " " + component.getChildren().map(ApiTest::texts).collect(Collectors.joining(" "));
  }

  /**
   * Posts text and checks the answer's status.
   */
  String post(String url, String body, int status) throws Exception {
    return call(MockMvcRequestBuilders.post(url).contentType(MediaType.TEXT_PLAIN).content(body), status);
  }

  String get(String url, int status) throws Exception {
    return call(MockMvcRequestBuilders.get(url), status);
  }

  String call(MockHttpServletRequestBuilder request, int status) throws Exception {
    var response = mvc.perform(request).andReturn().getResponse();
    assertEquals(status, response.getStatus(), response.getContentAsString());
    return response.getContentAsString(StandardCharsets.UTF_8);
  }
}
