package org.hyperledger.besu.plugin.services.storage;

/** How the world state is laid out in the database. */
public enum DataStorageFormat {
  /** Every trie node stored under its hash; old states stay until pruned. */
  FOREST,
  /** Flat account and storage tables beside the trie, with trie logs to move between states. */
  BONSAI,
  /** The flat layout kept for every block, so historical states can be read (experimental). */
  X_BONSAI_ARCHIVE
}
