package org.hyperledger.besu.ethereum.eth.manager.peertask;

/** How the run of a peer task ended. */
public enum PeerTaskExecutorResponseCode {
  /** A peer answered with a valid result. */
  SUCCESS
}
