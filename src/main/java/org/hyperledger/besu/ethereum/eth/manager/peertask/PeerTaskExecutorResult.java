package org.hyperledger.besu.ethereum.eth.manager.peertask;

import java.util.List;
import java.util.Optional;

import org.hyperledger.besu.ethereum.eth.manager.EthPeer;

/**
 * The outcome of running a peer task.
 *
 * @param result the result, if any
 * @param responseCode how the run ended
 * @param ethPeers the peers asked
 * @param <T> the result type
 */
public record PeerTaskExecutorResult<T>(
    Optional<T> result, PeerTaskExecutorResponseCode responseCode, List<EthPeer> ethPeers) {}
