/*
 * Deserializes a JSON value into Bytes only when its text starts with a lowercase 0x prefix and
 * Bytes.fromHexString accepts it. Each rejection is reported through the context's weird-string
 * error.
 */
package org.hyperledger.besu.ethereum.core.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.apache.tuweni.bytes.Bytes;

/** Reading of byte strings from JSON. */
public final class BytesJson {

  private BytesJson() {}

  /** Reads {@code 0x}-prefixed hex with an even number of digits. */
  public static final class Deserializer extends JsonDeserializer<Bytes> {

    /** Creates the deserializer. */
    public Deserializer() {}

    @Override
    public Bytes deserialize(final JsonParser parser, final DeserializationContext context)
        throws IOException {
      final String text = parser.getValueAsString();
      try {
        // A null text and an uppercase 0X prefix both fail here, so they reach the same catch as
        // parse errors.
        if (text == null || !text.startsWith("0x")) {
          throw new IllegalArgumentException("Expected 0x-prefixed hex");
        }
        return Bytes.fromHexString(text);
      } catch (final IllegalArgumentException e) {
        // Every rejection surfaces as one Jackson mapping exception that names the offending text.
        throw context.weirdStringException(text, Bytes.class, e.getMessage());
      }
    }
  }
}
