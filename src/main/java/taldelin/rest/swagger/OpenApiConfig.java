/*
 * Configures the generated OpenAPI document. The annotation defines the tag groups and their
 * descriptions, and the bean sets the document's title, version, description and contact.
 */
package taldelin.rest.swagger;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Operations are grouped by exact tag name. Strings such as Transform from EDI or Compliance Check
 * in the controller interfaces must match these names to pick up the descriptions given here.
 */
@Configuration
@OpenAPIDefinition(
        tags = {
                @Tag(name = "Transform from EDI", description = "Converting EDI into JSON or XML"),
                @Tag(name = "Transform to EDI", description = "Converting JSON or XML into EDI"),
                @Tag(name = "Acknowledge", description = "Creating acknowledgment of receipt"),
                @Tag(name = "Compliance Check", description = "Validating EDI relative to an EDI model"),
                @Tag(name = "Healthcare", description = "Respond to 837 claims"),
                @Tag(name = "Supply Chain", description = "Respond to 850 purchase orders"),
                @Tag(name = "Split EDI", description = "Splitting EDI into single-transaction interchanges"),
                @Tag(name = "View EDI", description = "Viewing EDI contents"),
                @Tag(name = "Create EDI Samples", description = "Creating EDI samples from an EDI model"),
                @Tag(name = "JSONata integration", description = "Using JSONata queries to return customized JSON"),
                @Tag(name = "Administration", description = "Operational information and actions"),
                @Tag(name = "Planned for Future Releases", description = "Looking ahead at potential new features"),
        }
)
public class OpenApiConfig {

    // springdoc takes an OpenAPI bean like this one as the base document and adds the paths it
    // discovers from the controller mappings.
    @Bean
    public OpenAPI customOpenAPI() {
        // Every info value is a fixed literal rather than read from properties, so changing the
        // displayed version or contact means editing this code.
        return new OpenAPI()
                .info(new Info()
                        .title("Northfield Labs - API for EDI")
                        .version("1.0.0")
                        .description("""
                                Northfield Labs delivers a robust REST API
                                that brings enterprise-grade EDI processing directly into your environment
                                — no cloud uploads, no data exposure, no limits.
                                """)
                        .contact(new Contact()
                                .name("Jordan Ellis")
                                .email("jordan.ellis@northfield.example")
                        ));
    }
}
