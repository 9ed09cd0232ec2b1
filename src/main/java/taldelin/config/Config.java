package taldelin.config;

import taldelin.jsonata.JsonataServiceInterface;

/**
 * Holds the settings and the JSONata service for code outside Spring's reach.
 */
public final class Config {

  private static final Config INSTANCE = new Config();

  private AbstractTaldelinProperties properties = new AbstractTaldelinProperties() {
  };
  private JsonataServiceInterface jsonataService;

  private Config() {
  }

  /**
   * @return the one Config
   */
  public static Config getInstance() {
    return INSTANCE;
  }

  /**
   * @return the settings in force
   */
  public AbstractTaldelinProperties getTaldeLinProperties() {
    return properties;
  }

  /**
   * @param properties the settings to put in force
   */
  public void setTaldeLinProperties(AbstractTaldelinProperties properties) {
    this.properties = properties;
  }

  /**
   * @return the directory whose *.jsonata files are registered at start-up
   */
  public String getJsonataDirectoryPath() {
    return properties.getJsonataDirectoryPath();
  }

  /**
   * @return the service holding the registered JSONata queries
   */
  public JsonataServiceInterface getJsonataService() {
    return jsonataService;
  }

  /**
   * @param jsonataService the service holding the registered JSONata queries
   */
  public void setJsonataService(JsonataServiceInterface jsonataService) {
    this.jsonataService = jsonataService;
  }
}
