package org.hyperledger.besu.ethereum.worldstate;

import java.util.Optional;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.BonsaiWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.patricia.StoredMerklePatriciaTrie;
import org.hyperledger.besu.plugin.services.worldstate.MutableWorldState;

/**
 * Opens the saved world states of the node's storage for reading. The path-based format keeps
 * only its one saved state; the hash-keyed format keeps every state whose root node is stored.
 */
public class WorldStateArchive {

  private final WorldStateStorageCoordinator storage;

  /**
   * Creates the archive over the node's world-state storage.
   *
   * @param storage the world-state storage
   */
  public WorldStateArchive(final WorldStateStorageCoordinator storage) {
    this.storage = storage;
  }

  /**
   * Opens the world state of a block. The returned state is also an {@code
   * evm.worldstate.WorldState}, to be closed after use.
   *
   * @param query names the block whose state root is wanted
   * @return the world state, or empty if the storage does not hold that state
   */
  public Optional<MutableWorldState> getWorldState(final WorldStateQueryParams query) {
    final Hash stateRoot = query.blockHeader().getStateRoot();
    return switch (storage.getDataStorageFormat()) {
      case FOREST -> forest(storage.getStrategy(ForestWorldStateKeyValueStorage.class), stateRoot);
      case BONSAI, X_BONSAI_ARCHIVE ->
          bonsai(storage.getStrategy(BonsaiWorldStateKeyValueStorage.class), stateRoot);
    };
  }

  private static Optional<MutableWorldState> bonsai(
      final BonsaiWorldStateKeyValueStorage bonsai, final Hash stateRoot) {
    // the flat tables hold the saved state only
    if (!bonsai.getWorldStateRootHash().equals(Optional.of(stateRoot))) {
      return Optional.empty();
    }
    return Optional.of(new StoredWorldState(bonsai::getAccount, bonsai::getCode));
  }

  private static Optional<MutableWorldState> forest(
      final ForestWorldStateKeyValueStorage forest, final Hash stateRoot) {
    if (forest.getAccountStateTrieNode(stateRoot.getBytes()).isEmpty()) {
      return Optional.empty();
    }
    final StoredMerklePatriciaTrie<Bytes32, Bytes> accounts =
        new StoredMerklePatriciaTrie<>(
            (location, hash) -> forest.getAccountStateTrieNode(hash),
            stateRoot.getBytes(),
            Function.identity(),
            Function.identity());
    return Optional.of(
        new StoredWorldState(
            accountHash -> accounts.get(accountHash.getBytes()),
            (codeHash, accountHash) -> forest.getCode(codeHash)));
  }
}
