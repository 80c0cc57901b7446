package org.hyperledger.besu.ethereum.transaction;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigInteger;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.CodeDelegation;
import org.hyperledger.besu.ethereum.core.json.QuantityJson;

/**
 * Reads one entry of a call's {@code authorizationList}: {@code chainId}, {@code address}, {@code
 * nonce}, {@code yParity}, {@code r} and {@code s}, the numbers as hex quantities. The signer is
 * recovered from the signature (empty if it is invalid).
 */
public class CodeDelegationParameterDeserializer extends JsonDeserializer<CodeDelegation> {

  /** Creates the deserializer. */
  public CodeDelegationParameterDeserializer() {}

  @Override
  public CodeDelegation deserialize(final JsonParser parser, final DeserializationContext context)
      throws IOException {
    final JsonNode node = context.readTree(parser);
    try {
      final BigInteger nonce = quantity(node, "nonce");
      final BigInteger yParity = quantity(node, "yParity");
      if (nonce.bitLength() > Long.SIZE || yParity.bitLength() > Byte.SIZE) {
        throw new IllegalArgumentException("nonce or yParity out of range");
      }
      return CodeDelegation.of(
          quantity(node, "chainId"),
          Address.fromHexString(text(node, "address")),
          nonce.longValue(),
          yParity.byteValue(),
          quantity(node, "r"),
          quantity(node, "s"));
    } catch (final IllegalArgumentException e) {
      throw context.weirdStringException(
          node.toString(), CodeDelegation.class, e.getMessage());
    }
  }

  private static BigInteger quantity(final JsonNode node, final String field) {
    return QuantityJson.parse(text(node, field));
  }

  private static String text(final JsonNode node, final String field) {
    final JsonNode value = node.get(field);
    if (value == null || !value.isTextual()) {
      throw new IllegalArgumentException("Missing or non-string field '" + field + "'");
    }
    return value.asText();
  }
}
