package org.hyperledger.besu.evm.worldstate;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;

/** Recognizes the code of an account that delegates its code to another (EIP-7702). */
public final class CodeDelegationHelper {

  /** The bytes a delegation designator starts with; the delegate's address follows them. */
  private static final Bytes DELEGATION_PREFIX = Bytes.fromHexString("0xef0100");

  private CodeDelegationHelper() {}

  /**
   * Whether the code is a delegation designator: 0xef0100 followed by a 20-byte address.
   *
   * @param code the account's code
   * @return true for a delegation designator
   */
  public static boolean hasCodeDelegation(final Bytes code) {
    return code.size() == DELEGATION_PREFIX.size() + Address.SIZE
        && code.slice(0, DELEGATION_PREFIX.size()).equals(DELEGATION_PREFIX);
  }
}
