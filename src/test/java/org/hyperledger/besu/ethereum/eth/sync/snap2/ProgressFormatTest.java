/*
 * Pins how ProgressFormat renders counts, durations, percentages and ETAs, mainly where rounding
 * crosses into the next unit and where input is empty or out of range. Also checks two SyncMode
 * helpers.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;

import org.hyperledger.besu.ethereum.eth.sync.SyncMode;
import org.junit.jupiter.api.Test;

class ProgressFormatTest {

  @Test
  void compactStepsUpWhereRoundingReachesTheNextUnit() {
    // 999,950 would round to 1000.0K, so the output steps up to 1.00M instead. Likewise 9,995,000
    // becomes 10.0M and 999,950,000 becomes 1.00B.
    assertThat(ProgressFormat.compact(9_999)).isEqualTo("9,999");
    assertThat(ProgressFormat.compact(999_949)).isEqualTo("999.9K");
    assertThat(ProgressFormat.compact(999_950)).isEqualTo("1.00M");
    assertThat(ProgressFormat.compact(9_995_000)).isEqualTo("10.0M");
    assertThat(ProgressFormat.compact(999_950_000)).isEqualTo("1.00B");
    assertThat(ProgressFormat.compact(-20_000)).isEqualTo("-20.0K");
  }

  @Test
  void durationsShowTwoUnitsAndDropAZeroSecondOne() {
    // 100 s gives 1m 40s. Two hours has zero minutes, so only "2h" shows. A negative duration
    // clamps to 0s.
    assertThat(ProgressFormat.duration(Duration.ofSeconds(100))).isEqualTo("1m 40s");
    assertThat(ProgressFormat.duration(Duration.ofHours(2))).isEqualTo("2h");
    assertThat(ProgressFormat.duration(Duration.ofSeconds(-5))).isEqualTo("0s");
    assertThat(ProgressFormat.block(1_234_567)).isEqualTo("#1,234,567");
  }

  @Test
  void percentAndEtaHandleEmptyAndOvershootingInput() {
    // A zero total gives 0.0% rather than dividing by zero. A fraction above 1 is capped at 100%.
    assertThat(ProgressFormat.percent(5, 0)).isEqualTo("0.0%");
    assertThat(ProgressFormat.percent(1.5)).isEqualTo("100.0%");
    // 200 units in 10 s is 20 per second, and 600 at that rate takes 30 s. One per second over 150
    // gives 150 s, shown as ~3m.
    assertThat(ProgressFormat.eta(200, 600, Duration.ofSeconds(10))).contains("~30s");
    assertThat(ProgressFormat.eta(1, 150, Duration.ofSeconds(1))).contains("~3m");
    // No progress yields no rate and so no estimate. A remainder so large it would take
    // astronomically long also yields none.
    assertThat(ProgressFormat.eta(0, 600, Duration.ofSeconds(10))).isEmpty();
    assertThat(ProgressFormat.eta(1, Long.MAX_VALUE / 2, Duration.ofDays(1))).isEmpty();
  }

  @Test
  void syncModeNamesAreCapitalized() {
    assertThat(SyncMode.SNAP2.normalize()).isEqualTo("Snap2");
    assertThat(SyncMode.FULL.usesSnap()).isFalse();
  }
}
