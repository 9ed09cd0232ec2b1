/*
 * Starts the program as a Spring Boot application that scans for configuration-property classes
 * and also acts as the Vaadin app shell, applying the "my-theme" theme.
 */
package taldelin.rest;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.theme.Theme;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

@SpringBootApplication
@Theme(value = "my-theme")
@ConfigurationPropertiesScan
public class TaldeLinApplication implements AppShellConfigurator {

  public static void main(String[] args) {
    SpringApplication.run(TaldeLinApplication.class, args);
  }

}
