package taldelin.rest;

import taldelin.config.Config;
import taldelin.rest.service.JsonataService;

import org.springframework.stereotype.Component;

/**
 * Hands the configuration properties and the JSONata service to the
 * {@link Config} singleton so that lower level code can reach them.
 */

@Component
public class TaldelinPropertiesAdapter {

  public TaldelinPropertiesAdapter(TaldelinProperties props, JsonataService jsonataService) {
    Config config = Config.getInstance();
    config.setTaldeLinProperties(props);
    config.setJsonataService(jsonataService);
  }

}
