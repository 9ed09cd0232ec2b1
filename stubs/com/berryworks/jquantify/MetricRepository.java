/*
 * Stand-in for the jquantify metrics library, whose published build is not used here:
 * only the members that the TaldeLin REST layer calls.
 */
package com.berryworks.jquantify;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds every metric by its label.
 */
public final class MetricRepository {

  private static final MetricRepository INSTANCE = new MetricRepository();

  private final Map<String, SessionCounter> metrics = new ConcurrentHashMap<>();

  private MetricRepository() {
  }

  /**
   * @return the one repository
   */
  public static MetricRepository instance() {
    return INSTANCE;
  }

  /**
   * @return the labels of the metrics made so far
   */
  public Set<String> getLabels() {
    return metrics.keySet();
  }

  SessionCounter sessionCounter(String label) {
    return metrics.computeIfAbsent(label, k -> new SessionCounter());
  }
}
