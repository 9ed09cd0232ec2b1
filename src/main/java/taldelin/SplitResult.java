package taldelin;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of splitting EDI into single-transaction interchanges.
 */
public class SplitResult {

  private final List<String> interchanges = new ArrayList<>();

  /**
   * @return the names of the files written, one per interchange, in order
   */
  public List<String> getInterchanges() {
    return interchanges;
  }
}
