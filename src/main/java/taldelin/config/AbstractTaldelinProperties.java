package taldelin.config;

/**
 * The {@code taldelin.*} settings.
 */
public abstract class AbstractTaldelinProperties {

  private String home = ".";
  private String jsonataDirectoryPath = "jsonata";
  private String license;

  /**
   * @return the application's home directory, holding edi-models
   */
  public String getHome() {
    return home;
  }

  /**
   * @param home the application's home directory
   */
  public void setHome(String home) {
    this.home = home;
  }

  /**
   * @return the directory whose *.jsonata files are registered at start-up
   */
  public String getJsonataDirectoryPath() {
    return jsonataDirectoryPath;
  }

  /**
   * @param jsonataDirectoryPath the directory whose *.jsonata files are registered at start-up
   */
  public void setJsonataDirectoryPath(String jsonataDirectoryPath) {
    this.jsonataDirectoryPath = jsonataDirectoryPath;
  }

  /**
   * @return the path of the license file, or null for the Community Edition
   */
  public String getLicense() {
    return license;
  }

  /**
   * @param license the path of the license file
   */
  public void setLicense(String license) {
    this.license = license;
  }
}
