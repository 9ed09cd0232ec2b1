package taldelin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers shared by the engine and the REST layer.
 */
public final class Util {

  private Util() {
  }

  /**
   * @param text any text, possibly null
   * @return true when the text holds something other than white space
   */
  public static boolean isPresent(String text) {
    return text != null && !text.isBlank();
  }

  /**
   * Reads a resource from the class path.
   *
   * @param name the resource's path within the class path
   * @return the resource's content as UTF-8 text
   * @throws IOException when there is no such resource
   */
  public static String getResourceAsString(String name) throws IOException {
    try (InputStream in = Util.class.getClassLoader().getResourceAsStream(name)) {
      if (in == null) {
        throw new IOException("No such resource: " + name);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
