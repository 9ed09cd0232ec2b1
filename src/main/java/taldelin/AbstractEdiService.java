package taldelin;

import taldelin.config.Config;
import taldelin.exception.LicenseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

/**
 * The EDI functions of the service, and its edition and license.
 * Without a license setting the service is the Community Edition; with one, the Enterprise Edition,
 * whose EDI functions refuse to work while the license is missing or has expired.
 */
public abstract class AbstractEdiService {

  private static final AbstractEdiService INSTANCE = new EdiService();

  /**
   * @return the service
   */
  public static AbstractEdiService getEdiService() {
    return INSTANCE;
  }

  /**
   * @return true when no license is set
   */
  public static boolean isCommunityEdition() {
    return !Util.isPresent(Config.getInstance().getTaldeLinProperties().getLicense());
  }

  /**
   * @return the days from today until the license expires; negative when it is missing, unreadable or expired
   */
  public int daysUntilExpiration() {
    Properties license = readLicense();
    try {
      return (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(license.getProperty("expires")));
    } catch (RuntimeException e) {
      return -1;
    }
  }

  /**
   * @return the edition, and for the Enterprise Edition the licensee and the expiry date
   */
  public String getLicenseInfo() {
    if (isCommunityEdition()) {
      return "Community Edition";
    }
    Properties license = readLicense();
    return license == null
        ? "Enterprise Edition: no readable license at " + Config.getInstance().getTaldeLinProperties().getLicense()
        : "Enterprise Edition licensed to " + license.getProperty("licensee")
            + ", expires " + license.getProperty("expires");
  }

  /**
   * Refuses every EDI function of the Enterprise Edition while its license is missing or has expired.
   *
   * @throws LicenseException when the license is missing or has expired
   */
  protected void checkLicense() {
    if (!isCommunityEdition() && daysUntilExpiration() < 0) {
      throw new LicenseException("License is missing or has expired");
    }
  }

  private Properties readLicense() {
    try (Reader reader = Files.newBufferedReader(Path.of(Config.getInstance().getTaldeLinProperties().getLicense()))) {
      Properties license = new Properties();
      license.load(reader);
      return license;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /**
   * @param edi       inline EDI, or null when a path is given
   * @param inputPath the path of an EDI file, or null
   * @param formatted true for indented JSON
   * @return the native tree as JSON
   * @throws IOException when the file cannot be read
   */
  public abstract String ediToJson(String edi, String inputPath, boolean formatted) throws IOException;

  /**
   * @param edi       inline EDI, or null when a path is given
   * @param inputPath the path of an EDI file, or null
   * @return the native tree as XML
   * @throws IOException when the file cannot be read
   */
  public abstract String ediToXml(String edi, String inputPath) throws IOException;

  /**
   * @param reader the native tree as JSON
   * @param writer receives the EDI
   * @throws IOException when reading or writing fails
   */
  public abstract void jsonToEdi(Reader reader, Writer writer) throws IOException;

  /**
   * @param reader the native tree as XML
   * @param writer receives the EDI
   * @throws IOException when reading or writing fails
   */
  public abstract void xmlToEdi(Reader reader, Writer writer) throws IOException;

  /**
   * @param edi       inline EDI
   * @param queryName the name of a registered JSONata query
   * @return the query's result on the EDI's JSON
   * @throws IOException when the EDI cannot be read
   */
  public abstract String ediToJsonata(String edi, String queryName) throws IOException;

  /**
   * @param edi       inline EDI, or null when a path is given
   * @param pathToEdi the path of an EDI file, or null
   * @param ackType   997, 999 or CONTRL; null for the standard's default
   * @return the acknowledgment as EDI
   * @throws IOException when the file cannot be read
   */
  public abstract String acknowledge(String edi, String pathToEdi, String ackType) throws IOException;

  /**
   * @return an HTML page listing the installed EDI models
   * @throws IOException when the models cannot be read
   */
  public abstract String listModels() throws IOException;

  /**
   * @param docType the transaction type, such as 850 or ORDERS
   * @param version the version, such as 004010 or D96A
   * @return an interchange holding one sample transaction of that model
   * @throws IOException when the models cannot be read
   */
  public abstract String createSample(String docType, String version) throws IOException;

  /**
   * @param edi       inline EDI, or null when a path is given
   * @param pathToEdi the path of an EDI file, or null
   * @return an HTML report of the errors found against the EDI models, with the acknowledgment
   * @throws IOException when the file cannot be read
   */
  public abstract String validate(String edi, String pathToEdi) throws IOException;

  /**
   * @param edi          inline EDI, or null when a path is given
   * @param input        the path of an EDI file, or null
   * @param reportWriter receives the validation report when there are errors
   * @return the native tree as JSON when there is no error, otherwise an empty string
   * @throws IOException when the file cannot be read
   */
  public abstract String validateAndTransform(String edi, String input, Writer reportWriter) throws IOException;

  /**
   * @param edi             inline EDI, or null when a path is given
   * @param input           the path of an EDI file, or null
   * @param namingPattern   file name with a run of four or more 0s for the sequence number; null for split-0000.edi
   * @param outputDirectory where the files go; null for the system's temporary directory
   * @return the names of the files written
   * @throws IOException when reading or writing fails
   */
  public abstract SplitResult split(String edi, String input, String namingPattern, String outputDirectory)
      throws IOException;

  /**
   * @param edi   inline EDI, or null when a path is given
   * @param input the path of an EDI file, or null
   * @param html  true for an HTML page, false for JSON
   * @return a summary of the interchanges, groups and transactions
   * @throws IOException when the file cannot be read
   */
  public abstract String scan(String edi, String input, boolean html) throws IOException;

  /**
   * @param edi      the EDI
   * @param fileName the name of the file it came from
   * @return an HTML page showing each segment
   */
  public abstract String view(String edi, String fileName);

  /**
   * @param edi              inline EDI, or null when a path is given
   * @param inputPath        the path of an EDI file, or null
   * @param supplementalData the path of a JSON file of claim statuses, or null
   * @return a 277CA interchange answering the 837 claims
   * @throws IOException when a file cannot be read
   */
  public abstract String x837To277(String edi, String inputPath, String supplementalData) throws IOException;

  /**
   * @param edi              inline EDI, or null when a path is given
   * @param inputPath        the path of an EDI file, or null
   * @param supplementalData the path of a JSON file of line statuses, or null
   * @return an 855 interchange answering the 850 purchase orders
   * @throws IOException when a file cannot be read
   */
  public abstract String x850To855(String edi, String inputPath, String supplementalData) throws IOException;
}
