/*
 * Lists the sync modes, where SNAP and SNAP2 both count as snap-based.
 */
package org.hyperledger.besu.ethereum.eth.sync;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum SyncMode {
  FULL,
  SNAP,
  SNAP2;

  public boolean usesSnap() {
    return this == SNAP || this == SNAP2;
  }

  public String normalize() {
    // Turns SNAP2 into "Snap2", with Locale.ROOT keeping the result the same on any host.
    return StringUtils.capitalize(this.toString().toLowerCase(Locale.ROOT));
  }
}
