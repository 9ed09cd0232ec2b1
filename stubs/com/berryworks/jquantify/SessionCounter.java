/*
 * Stand-in for the jquantify metrics library, whose published build is not used here:
 * only the members that the TaldeLin REST layer calls.
 */
package com.berryworks.jquantify;

/**
 * Counts sessions of one kind: how many, how long on average, and how many at once at the most.
 */
public class SessionCounter {

  private long count;
  private long totalNanos;
  private int concurrency;
  private int peakConcurrency;

  SessionCounter() {
  }

  /**
   * @param label the metric's label
   * @return the counter of that label, made on first use
   */
  public static SessionCounter getSessionCounter(String label) {
    return MetricRepository.instance().sessionCounter(label);
  }

  /**
   * Starts a session that ends when the result is closed.
   *
   * @return the session, for a try-with-resources statement
   */
  public AutoCloseable autoCloseableStart() {
    long start = System.nanoTime();
    synchronized (this) {
      count++;
      peakConcurrency = Math.max(peakConcurrency, ++concurrency);
    }
    return () -> {
      synchronized (this) {
        concurrency--;
        totalNanos += System.nanoTime() - start;
      }
    };
  }

  /**
   * @return the number of sessions started
   */
  public synchronized long getCount() {
    return count;
  }

  /**
   * @return the mean duration of the ended sessions in milliseconds
   */
  public synchronized long getSessionTimeMean() {
    long ended = count - concurrency;
    return ended == 0 ? 0 : totalNanos / ended / 1_000_000;
  }

  /**
   * @return the most sessions that were open at once
   */
  public synchronized int getPeakConcurrency() {
    return peakConcurrency;
  }
}
