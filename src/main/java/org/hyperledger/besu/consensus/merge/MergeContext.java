package org.hyperledger.besu.consensus.merge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.hyperledger.besu.ethereum.core.BlockHeader;

/**
 * What the consensus client tells the node: new payloads and forkchoice updates, handed to the
 * listeners subscribed here.
 */
public final class MergeContext {

  private final AtomicLong ids = new AtomicLong();
  private final Map<Long, UnverifiedForkchoiceListener> forkchoiceListeners =
      new ConcurrentHashMap<>();
  private final Map<Long, NewPayloadListener> payloadListeners = new ConcurrentHashMap<>();

  /** Subscribes to forkchoice updates; returns the id that unsubscribes. */
  public long addNewUnverifiedForkchoiceListener(final UnverifiedForkchoiceListener listener) {
    final long id = ids.incrementAndGet();
    forkchoiceListeners.put(id, listener);
    return id;
  }

  /** Subscribes to new payloads; returns the id that unsubscribes. */
  public long addNewPayloadListener(final NewPayloadListener listener) {
    final long id = ids.incrementAndGet();
    payloadListeners.put(id, listener);
    return id;
  }

  /** Ends a subscription of either kind. */
  public void removeListener(final long id) {
    forkchoiceListeners.remove(id);
    payloadListeners.remove(id);
  }

  /** Hands a forkchoice update of the consensus client to the listeners. */
  public void fireNewUnverifiedForkchoice(final ForkchoiceEvent event) {
    forkchoiceListeners.values().forEach(listener -> listener.onNewUnverifiedForkchoice(event));
  }

  /** Hands a new payload of the consensus client to the listeners. */
  public void fireNewPayload(final BlockHeader header) {
    payloadListeners.values().forEach(listener -> listener.onNewPayload(header));
  }
}
