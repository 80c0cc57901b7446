package org.hyperledger.besu.ethereum.eth.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection.PeerNotConnected;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.SubProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The requests in flight to one peer over one protocol. Each request gets its own id and a {@link
 * ResponseStream} that receives the response carrying that id; the caller handles timeouts.
 */
public final class RequestManager {

  private static final Logger LOG = LoggerFactory.getLogger(RequestManager.class);

  private final EthPeer peer;
  private final SubProtocol protocol;
  private final AtomicLong nextRequestId = new AtomicLong();
  private final Map<Long, ResponseStream> streams = new ConcurrentHashMap<>();
  private volatile boolean closed;

  RequestManager(final EthPeer peer, final SubProtocol protocol) {
    this.peer = peer;
    this.protocol = protocol;
  }

  /** Sends a request under a new id and returns the stream its response arrives on. */
  ResponseStream dispatchRequest(final MessageData request) throws PeerNotConnected {
    if (closed) {
      throw new PeerNotConnected(peer.getLoggableId() + " is disconnected");
    }
    final long requestId = nextRequestId.getAndIncrement();
    final ResponseStream stream = new ResponseStream(requestId);
    // Registered first: the response may arrive before the send returns.
    streams.put(requestId, stream);
    try {
      peer.getConnection()
          .sendForProtocol(protocol.getName(), protocol.wrapRequest(request, requestId));
    } catch (final PeerNotConnected e) {
      streams.remove(requestId);
      throw e;
    }
    if (closed) {
      stream.close(); // the peer went away while sending
    }
    return stream;
  }

  /**
   * Hands a response to the stream of the request it answers; answers to no open request are
   * dropped.
   *
   * @throws org.hyperledger.besu.ethereum.rlp.RLPException if the response carries no valid id
   */
  void dispatchResponse(final MessageData response) {
    final long requestId = protocol.requestIdOf(response);
    final ResponseStream stream = streams.get(requestId);
    if (stream == null) {
      LOG.debug(
          "Dropping {} response {} from {}: no open request",
          protocol.getName(),
          requestId,
          peer.getLoggableId());
      return;
    }
    stream.respond(protocol.unwrapResponse(response));
  }

  /** Requests waiting for an answer or for their stream to close. */
  int outstandingRequests() {
    return streams.size();
  }

  /** Closes every stream, as the peer is gone. */
  void close() {
    closed = true;
    streams.values().forEach(ResponseStream::close);
  }

  /** Receives the response to a request and the end of its stream. */
  @FunctionalInterface
  public interface ResponseCallback {

    /**
     * Handles a response or the end of the stream.
     *
     * @param streamClosed true when the stream closed, then {@code message} is null
     * @param message the response, or null
     * @param peer the peer asked
     */
    void exec(boolean streamClosed, MessageData message, EthPeer peer);
  }

  /**
   * Where the response to one request arrives. A request has one response: after it, the stream
   * closes. The callback gets the response, then the close; events before {@link #then} wait for
   * it.
   */
  public final class ResponseStream {

    private final long requestId;
    private ResponseCallback callback;
    private MessageData response;
    private boolean responded;
    private boolean closed;
    private boolean closeDelivered;
    private boolean delivering;

    private ResponseStream(final long requestId) {
      this.requestId = requestId;
    }

    /**
     * Sets the callback that receives the response and the close.
     *
     * @param callback the callback
     */
    public void then(final ResponseCallback callback) {
      synchronized (this) {
        if (this.callback != null) {
          throw new IllegalStateException("The stream already has a callback");
        }
        this.callback = callback;
      }
      deliver();
    }

    /** Closes the stream: a later response is dropped. */
    public void close() {
      synchronized (this) {
        if (closed) {
          return;
        }
        closed = true;
      }
      streams.remove(requestId, this);
      deliver();
    }

    private void respond(final MessageData message) {
      synchronized (this) {
        if (closed || responded) {
          return;
        }
        responded = true;
        response = message;
      }
      deliver();
      close();
    }

    /** Runs pending events on the callback one at a time, the response before the close. */
    private void deliver() {
      while (true) {
        final MessageData message;
        final boolean closing;
        synchronized (this) {
          if (callback == null || delivering) {
            return;
          }
          if (response != null) {
            message = response;
            response = null;
            closing = false;
          } else if (closed && !closeDelivered) {
            message = null;
            closing = true;
            closeDelivered = true;
          } else {
            return;
          }
          delivering = true;
        }
        try {
          callback.exec(closing, message, peer);
        } catch (final RuntimeException e) {
          LOG.warn("Response callback failed for {}", peer.getLoggableId(), e);
        } finally {
          synchronized (this) {
            delivering = false;
          }
        }
      }
    }
  }
}
