/*
 * Binds settings under the "taldelin" prefix onto the inherited property fields and validates them
 * on binding.
 */
package taldelin.rest;

import taldelin.config.AbstractTaldelinProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties(prefix = "taldelin")
@Validated
public class TaldelinProperties extends AbstractTaldelinProperties {
}
