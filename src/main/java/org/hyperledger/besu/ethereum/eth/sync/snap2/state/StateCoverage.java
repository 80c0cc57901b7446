package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.tuweni.bytes.Bytes32;

/** Which slice of the state trie has been acquired, and which storage tries are pending. */
final class StateCoverage {

  private final KeyRangeSet accounts = new KeyRangeSet();
  /** Pending storage tasks by account hash. */
  private final ConcurrentHashMap<Bytes32, StorageTask> storage = new ConcurrentHashMap<>();

  public KeyRangeSet accounts() {
    return accounts;
  }

  /** Pending task for {@code accountHash}, or null. */
  public StorageTask storageTask(final Bytes32 accountHash) {
    return storage.get(accountHash);
  }

  /** Whether {@code task} is still the one registered for its account. */
  public boolean isPending(final StorageTask task) {
    // Identity, not equality: once a newer task replaces this one for the account, this one is no
    // longer pending.
    return storage.get(task.accountHash()) == task;
  }

  public void addStorageTask(final StorageTask task) {
    storage.put(task.accountHash(), task);
  }

  /** Removes whatever task is registered for the account. */
  public void removeStorageTask(final Bytes32 accountHash) {
    storage.remove(accountHash);
  }

  /** Removes {@code task} only if it is still the registered one. */
  public void removeStorageTask(final StorageTask task) {
    // Conditional remove, so finishing an old task cannot drop a newer one registered for the
    // account.
    storage.remove(task.accountHash(), task);
  }

  public int pendingStorageCount() {
    return storage.size();
  }
}
