// Stand-in: part of the Ethereum network around the node. Reads the signed transactions that the
// stand-in peers gossip to the node, or put in their blocks, from the file named by
// stub.transactionsFile.
//
// The file is a JSON array of entries, in the order they are sent:
//
//   [
//     {
//       "key": "0x1111...11",          the sender's private key (hex)
//       "nonce": 0,                    the sender's nonce
//       "type": "eip1559",             legacy, eip1559 or setcode
//       "to": "0x...c0de",             the recipient
//       "value": "0x1",                optional, 0 by default
//       "authorizations": [            setcode only
//         {
//           "key": "0x1414...14",      the authority's private key
//           "nonce": 0,                the authority's nonce
//           "address": "0x...c0de",    the address the authority delegates to
//           "chainId": 1337            optional, the genesis chain id by default; 0 for any chain
//         }
//       ],
//       "atBlock": 30,                 sent with the atBlock-th block after the network started
//       "mine": false                  optional: true puts it in that block instead of gossiping it
//     }
//   ]
//
// Quantities are JSON integers, decimal strings or 0x hex strings; other members (a "note") are
// ignored. Every transaction is signed for the genesis chain id, with a gas limit of 100000 and a
// fee cap (a legacy gas price) and tip of 1 gwei. The entries of one block are gossiped in one
// Transactions message, in file order, by one peer.
package org.hyperledger.besu.stubs.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.CodeDelegation;
import org.hyperledger.besu.datatypes.TransactionType;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.core.Transaction;

/** The transactions file's entries, signed. */
final class TransactionsFile {

  private static final long GAS_LIMIT = 100_000;
  private static final Wei FEE = Wei.of(1_000_000_000L);

  /**
   * One entry of the file.
   *
   * @param atBlock the count of blocks since the network started at which it is sent
   * @param mine whether it goes in that block rather than to the node
   * @param transaction the signed transaction
   */
  record Entry(long atBlock, boolean mine, Transaction transaction) {}

  private TransactionsFile() {}

  /**
   * Reads and signs the entries of a file.
   *
   * @param file the file
   * @param chainId the genesis chain id
   * @return the entries in file order
   * @throws UncheckedIOException if the file cannot be read
   * @throws IllegalArgumentException if an entry is malformed
   */
  static List<Entry> read(final Path file, final BigInteger chainId) {
    final JsonNode root;
    try {
      root = new ObjectMapper().readTree(file.toFile());
    } catch (final IOException e) {
      throw new UncheckedIOException("cannot read the transactions file " + file, e);
    }
    if (root == null || !root.isArray()) {
      throw new IllegalArgumentException("the transactions file must be a JSON array");
    }
    final List<Entry> entries = new ArrayList<>();
    for (final JsonNode entry : root) {
      try {
        entries.add(entry(entry, chainId));
      } catch (final RuntimeException e) {
        throw new IllegalArgumentException(
            "transactions file entry " + entries.size() + ": " + e.getMessage(), e);
      }
    }
    return entries;
  }

  private static Entry entry(final JsonNode entry, final BigInteger chainId) {
    final TransactionType type =
        switch (required(entry, "type").asText()) {
          case "legacy" -> TransactionType.FRONTIER;
          case "eip1559" -> TransactionType.EIP1559;
          case "setcode" -> TransactionType.DELEGATE_CODE;
          default -> throw new IllegalArgumentException("unknown type " + entry.get("type"));
        };
    final List<CodeDelegation> authorizations = new ArrayList<>();
    for (final JsonNode authorization : entry.path("authorizations")) {
      authorizations.add(
          CodeDelegation.sign(
              Optional.ofNullable(authorization.get("chainId"))
                  .map(TransactionsFile::quantity)
                  .orElse(chainId),
              Address.fromHexString(required(authorization, "address").asText()),
              quantity(required(authorization, "nonce")).longValueExact(),
              key(required(authorization, "key"))));
    }
    final long atBlock = quantity(required(entry, "atBlock")).longValueExact();
    if (atBlock < 1) {
      throw new IllegalArgumentException("atBlock must be at least 1");
    }
    final Transaction transaction =
        Transaction.sign(
            type,
            chainId,
            quantity(required(entry, "nonce")).longValueExact(),
            FEE,
            FEE,
            GAS_LIMIT,
            Optional.of(Address.fromHexString(required(entry, "to").asText())),
            Optional.ofNullable(entry.get("value")).map(v -> Wei.of(quantity(v))).orElse(Wei.ZERO),
            Bytes.EMPTY,
            authorizations,
            key(required(entry, "key")));
    return new Entry(atBlock, entry.path("mine").asBoolean(false), transaction);
  }

  /**
   * The senders and authorities of entries' transactions.
   *
   * @param entries the entries
   * @return their accounts
   */
  static Set<Address> accounts(final List<Entry> entries) {
    final Set<Address> accounts = new HashSet<>();
    for (final Entry entry : entries) {
      accounts.add(entry.transaction().getSender());
      entry.transaction().getCodeDelegationList().orElse(List.of()).stream()
          .flatMap(delegation -> delegation.authorizer().stream())
          .forEach(accounts::add);
    }
    return accounts;
  }

  private static JsonNode required(final JsonNode object, final String name) {
    final JsonNode value = object.get(name);
    if (value == null || value.isNull()) {
      throw new IllegalArgumentException("missing " + name);
    }
    return value;
  }

  private static BigInteger key(final JsonNode node) {
    return new BigInteger(node.asText().replaceFirst("^0[xX]", ""), 16);
  }

  private static BigInteger quantity(final JsonNode node) {
    if (node.isIntegralNumber()) {
      return node.bigIntegerValue();
    }
    final String text = node.asText();
    return text.startsWith("0x") || text.startsWith("0X")
        ? new BigInteger(text.substring(2), 16)
        : new BigInteger(text);
  }
}
