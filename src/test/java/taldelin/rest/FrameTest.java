/*
 * Checks the frame around the EDI functions: the home view's title, texts and links, /api
 * redirecting, and the API document naming each endpoint. It also covers /metrics rendering an
 * HTML table of the calls made, and JSONata queries being registered, listed and applied over
 * HTTP.
 */
package taldelin.rest;

import taldelin.rest.vaadin.HomeView;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrameTest extends ApiTest {

  @Autowired
  private ApplicationContext context;

  @Test
  void homeViewShowsTheCommunityEdition() {
    // Built through the bean factory so its injected dependencies are filled in as in the running
    // application.
    HomeView view = context.getAutowireCapableBeanFactory().createBean(HomeView.class);
    String text = texts(view);
    assertEquals("Lumora EDI API - Community Edition", view.getPageTitle());
    for (String expected : new String[] {"Lumora Software", "delivers a robust REST API", "api API documentation",
        "listModels EDI models", "metrics Operational", "Community Edition", "Version: 1.0.0"}) {
      assertTrue(text.contains(expected), expected + " in " + text);
    }
    // No license is configured in this context, so no license text may appear.
    assertFalse(text.contains("License"), text);
  }

  @Test
  void apiDocumentationListsEveryTag() throws Exception {
    // Any 3xx status passes, i.e. a redirect of some kind.
    assertTrue(mvc.perform(MockMvcRequestBuilders.get("/api")).andReturn().getResponse().getStatus() / 100 == 3);
    String docs = get("/v3/api-docs", 200);
    for (String path : new String[] {"/transformFromEdi", "/transformToEdi", "/acknowledge", "/validate",
        "/respondTo837/277", "/respondTo850/855", "/split", "/scan", "/sample/{docType}/{version}",
        "/jsonata/queries/{name}", "/listModels", "/metrics", "/shutdown", "/route"}) {
      // The quotes around each path match whole JSON keys, not parts of longer paths.
      assertTrue(docs.contains("\"" + path + "\""), path);
    }
  }

  @Test
  void metricsShowTheCallsMadeSoFar() throws Exception {
    get("/listModels", 200);
    String page = get("/metrics", 200);
    assertTrue(page.contains("<tr><td>list EDI models</td><td>"), page);
    assertTrue(page.endsWith("</table>\n</div></body></html>"), page);
  }

  @Test
  void jsonataQueriesAreRegisteredListedAndApplied() throws Exception {
    String query = call(MockMvcRequestBuilders.post("/jsonata/queries/double").contentType(MediaType.TEXT_PLAIN)
        .content("$.n * 2"), 200);
    // The field order follows JsonataQuery's property order, and the compiled expression is not
    // serialized.
    assertEquals("{\"name\":\"double\",\"queryText\":\"$.n * 2\",\"compiled\":true,\"errorMessage\":null}", query);
    String broken = call(MockMvcRequestBuilders.post("/jsonata/queries/broken").contentType(MediaType.TEXT_PLAIN)
        .content("$.n *"), 400);
    // A query that does not compile is still answered, with 400 and the compiler's message.
    assertTrue(broken.contains("\"compiled\":false") && broken.contains("mismatched input"), broken);
    String list = get("/jsonata/queries", 200);
    // "interchangeIds" is not registered by this test, so the list holds more than this test's
    // queries.
    assertTrue(list.contains("\"double\":{") && list.contains("\"interchangeIds\":{"), list);
    // {"n": 2} doubled gives 4.
    assertEquals("4", call(MockMvcRequestBuilders.post("/jsonata/transformJson?query=double")
        .contentType(MediaType.APPLICATION_JSON).content("{\"n\": 2}"), 200));
  }
}
