package org.hyperledger.besu.ethereum.eth.manager.task;

/**
 * A task of the classic peer-request machinery, which this node does not run.
 *
 * @param <T> the task's result
 */
public interface EthTask<T> {}
