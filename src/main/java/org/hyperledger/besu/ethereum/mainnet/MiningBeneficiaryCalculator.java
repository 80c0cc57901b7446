package org.hyperledger.besu.ethereum.mainnet;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.ethereum.core.ProcessableBlockHeader;

/** Names the account credited with a block's fees and rewards. */
@FunctionalInterface
public interface MiningBeneficiaryCalculator {

  /**
   * The beneficiary of a block.
   *
   * @param header the block's header
   * @return the account credited
   */
  Address calculateBeneficiary(ProcessableBlockHeader header);
}
