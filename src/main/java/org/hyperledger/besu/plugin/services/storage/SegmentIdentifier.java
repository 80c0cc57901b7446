package org.hyperledger.besu.plugin.services.storage;

/** Names one segment (a column family) of a segmented key-value store. */
public interface SegmentIdentifier {

  /** The segment's name in the database; it must be unique within a store. */
  String getName();
}
