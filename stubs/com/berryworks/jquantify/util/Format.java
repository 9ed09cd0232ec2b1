/*
 * Stand-in for the jquantify metrics library, whose published build is not used here:
 * only the members that the TaldeLin REST layer calls.
 */
package com.berryworks.jquantify.util;

import com.berryworks.jquantify.MetricRepository;
import com.berryworks.jquantify.SessionCounter;

import java.util.TreeSet;

/**
 * Renders the metrics.
 */
public final class Format {

  private Format() {
  }

  /**
   * @return an HTML table with a row for every metric, sorted by label
   */
  public static String asHtmlTable() {
    StringBuilder sb = new StringBuilder("<table>\n<tr><th>Metric</th><th>Count</th>"
        + "<th>Mean time (ms)</th><th>Peak concurrency</th></tr>\n");
    for (String label : new TreeSet<>(MetricRepository.instance().getLabels())) {
      SessionCounter sc = SessionCounter.getSessionCounter(label);
      sb.append("<tr><td>").append(label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
          .append("</td><td>").append(sc.getCount())
          .append("</td><td>").append(sc.getSessionTimeMean())
          .append("</td><td>").append(sc.getPeakConcurrency())
          .append("</td></tr>\n");
    }
    return sb.append("</table>\n").toString();
  }
}
