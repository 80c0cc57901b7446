package org.hyperledger.besu.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Helpers for exceptions. */
public final class ExceptionUtils {

  private ExceptionUtils() {}

  /**
   * The innermost cause of an exception.
   *
   * @param throwable the exception, not null
   * @return the last exception of the cause chain, the given one when it has no cause; never null
   */
  public static Throwable rootCause(final Throwable throwable) {
    // A cause chain may loop back on itself; the walk stops at the first exception seen twice.
    final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    Throwable current = throwable;
    while (current.getCause() != null && seen.add(current)) {
      current = current.getCause();
    }
    return current;
  }
}
