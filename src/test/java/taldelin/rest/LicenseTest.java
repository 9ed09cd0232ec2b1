/*
 * Checks the licensed edition: with a license path configured, a missing or expired license file
 * shows a warning on the home view, and EDI calls fail. The file is written by the test that needs
 * it and deleted after each test.
 */
package taldelin.rest;

import taldelin.rest.vaadin.HomeView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Setting a license path switches the title from Community to Enterprise Edition.
 */
@TestPropertySource(properties = "taldelin.license=target/test-license.properties")
class LicenseTest extends ApiTest {

  private static final Path LICENSE = Path.of("target/test-license.properties");

  @Autowired
  private ApplicationContext context;

  @AfterEach
  void removeLicense() throws Exception {
    // Deleted after each test so the missing-license test never sees a file left by another.
    Files.deleteIfExists(LICENSE);
  }

  @Test
  void missingLicenseStopsTheEdiFunctions() throws Exception {
    HomeView view = context.getAutowireCapableBeanFactory().createBean(HomeView.class);
    assertEquals("Lumora EDI API - Enterprise Edition", view.getPageTitle());
    assertTrue(texts(view).contains("License is missing or has expired. Please update your license immediately."));
    // The same failure surfaces as 401 with a JSON body here, but as 500 from /acknowledge.
    assertEquals("{\"error\": \"License is missing or has expired\"}", post("/transformFromEdi", edi("po-850.edi"), 401));
    assertTrue(post("/acknowledge", edi("po-850.edi"), 500).contains("License is missing or has expired"));
  }

  @Test
  void expiredLicenseStopsTheEdiFunctions() throws Exception {
    // An expiry date in the past, so the license is read and named yet still treated as expired.
    Files.writeString(LICENSE, "licensee=Example Stores\nexpires=2020-01-31\n");
    HomeView view = context.getAutowireCapableBeanFactory().createBean(HomeView.class);
    String text = texts(view);
    assertTrue(text.contains("Enterprise Edition licensed to Example Stores, expires 2020-01-31"), text);
    assertTrue(text.contains("License is missing or has expired"), text);
    assertEquals("{\"error\": \"License is missing or has expired\"}", post("/transformFromEdi", edi("po-850.edi"), 401));
  }
}
