package org.hyperledger.besu.ethereum.eth.sync.snap2;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

/** Formats counts, rates and durations for SNAP2 progress output. */
public final class ProgressFormat {

  /** Longer estimates are not shown. */
  private static final Duration LONGEST_ETA = Duration.ofDays(365);

  private ProgressFormat() {}

  /** Counts with thousands separators, for values worth reading exactly. */
  public static String count(final long value) {
    // Locale.ROOT always gives comma separators: 1234567 becomes "1,234,567".
    return String.format(Locale.ROOT, "%,d", value);
  }

  /** A block number, prefixed with #, with separators regardless of the host locale. */
  public static String block(final long number) {
    return "#" + count(number);
  }

  /**
   * Large counts in K, M or B. A value that rounding takes into the next range steps up to that
   * range (999,950 is 1.00M, not 1000.0K).
   */
  public static String compact(final long value) {
    final long magnitude = Math.abs(value);
    if (magnitude < 10_000) {
      return count(value);
    }
    // This is 999,950. 999,949 shows as "999.9K", while 999,950 falls through to "1.00M".
    if (magnitude < roundsUpAt(1_000_000, 100)) {
      return String.format(Locale.ROOT, "%.1fK", value / 1e3);
    }
    // This is 9,995,000, the first value that "%.2fM" would show as "10.00M".
    if (magnitude < roundsUpAt(10_000_000, 10_000)) {
      return String.format(Locale.ROOT, "%.2fM", value / 1e6);
    }
    // This is 999,950,000, so that value and above show as "1.00B".
    if (magnitude < roundsUpAt(1_000_000_000, 100_000)) {
      return String.format(Locale.ROOT, "%.1fM", value / 1e6);
    }
    return String.format(Locale.ROOT, "%.2fB", value / 1e9);
  }

  /** First value that the current format rounds up into the next range. */
  private static long roundsUpAt(final long nextUnit, final long shownStep) {
    return nextUnit - shownStep / 2;
  }

  /** Whole units, up to two: 15s, 1m 40s, 2h 5m, 3d 4h. */
  public static String duration(final Duration duration) {
    // Negative durations show as "0s".
    final long seconds = Math.max(0, duration.toSeconds());
    final long days = seconds / 86_400;
    final long hours = seconds % 86_400 / 3_600;
    final long minutes = seconds % 3_600 / 60;
    final long rest = seconds % 60;
    if (days > 0) {
      return twoUnits(days, "d", hours, "h");
    }
    if (hours > 0) {
      return twoUnits(hours, "h", minutes, "m");
    }
    if (minutes > 0) {
      return twoUnits(minutes, "m", rest, "s");
    }
    return rest + "s";
  }

  private static String twoUnits(
      final long first, final String firstUnit, final long second, final String secondUnit) {
    // A zero second unit is dropped, so 2h 0m becomes "2h".
    return second > 0 ? first + firstUnit + " " + second + secondUnit : first + firstUnit;
  }

  /** Progress over a known total, with an empty total counting as nothing done. */
  public static String percent(final long done, final long total) {
    // A zero or negative total gives "0.0%".
    return percent(total > 0 ? (double) done / total : 0);
  }

  /** A fraction of 1, rendered with one decimal. */
  public static String percent(final double share) {
    // Shares outside 0..1 are clamped, so overshoot shows as "100.0%".
    return String.format(Locale.ROOT, "%.1f%%", 100 * Math.clamp(share, 0, 1));
  }

  /** Throughput in MiB per second, with one decimal. */
  public static String mibPerSecond(final double bytesPerSecond) {
    return String.format(Locale.ROOT, "%.1f MiB/s", Math.max(0, bytesPerSecond) / (1024 * 1024));
  }

  /**
   * Human remaining-time, assuming the current rate holds.
   *
   * <p>Empty when there is nothing to measure yet or the result is unbelievably long.
   */
  public static Optional<String> eta(final long done, final long remaining, final Duration elapsed) {
    if (done <= 0 || remaining <= 0 || elapsed.toMillis() <= 0) {
      return Optional.empty();
    }
    final double elapsedSeconds = elapsed.toMillis() / 1000.0;
    // With 200 done, 600 remaining and 10s elapsed, this gives 30 seconds.
    final double seconds = Math.ceil(remaining * elapsedSeconds / done);
    if (seconds > LONGEST_ETA.toSeconds()) {
      return Optional.empty();
    }
    // From one minute up, rounds to the nearest minute: 150s becomes 3m, shown as "~3m".
    final Duration rounded =
        seconds >= 60
            ? Duration.ofMinutes(Math.round(seconds / 60))
            : Duration.ofSeconds((long) seconds);
    return Optional.of("~" + duration(rounded));
  }
}
