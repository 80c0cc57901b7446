package org.hyperledger.besu.ethereum.storage;

import java.util.List;

import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;

/** Gives access to the segments of the node's database. */
public interface StorageProvider {

  /** One store over the given segments, whose transactions may span all of them. */
  SegmentedKeyValueStorage getStorageBySegmentIdentifiers(List<SegmentIdentifier> segments);
}
