package org.hyperledger.besu.ethereum.core.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.OptionalLong;

/** Reading of JSON quantities: non-negative integers written as {@code 0x}-prefixed hex. */
public final class QuantityJson {

  private QuantityJson() {}

  /**
   * Parses a quantity.
   *
   * @param text the JSON text, {@code 0x} followed by at least one hex digit
   * @return the value
   * @throws IllegalArgumentException if the text is not a quantity
   */
  public static BigInteger parse(final String text) {
    if (text == null
        || text.length() < 3
        || !(text.startsWith("0x") || text.startsWith("0X"))
        || !text.substring(2).chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
      throw new IllegalArgumentException("Not a hex quantity: " + text);
    }
    return new BigInteger(text.substring(2), 16);
  }

  /**
   * Reads the current token, a hex quantity string or a plain JSON integer.
   *
   * @param parser the parser on the token
   * @param context the deserialization context
   * @param target the type being read, for the error message
   * @return the value
   * @throws IOException if the token is not a non-negative quantity
   */
  static BigInteger read(
      final JsonParser parser, final DeserializationContext context, final Class<?> target)
      throws IOException {
    if (parser.currentToken() == JsonToken.VALUE_NUMBER_INT
        && parser.getBigIntegerValue().signum() >= 0) {
      return parser.getBigIntegerValue();
    }
    final String text = parser.getValueAsString();
    try {
      return parse(text);
    } catch (final IllegalArgumentException e) {
      throw context.weirdStringException(text, target, e.getMessage());
    }
  }

  /** Reads a quantity that must fit a signed 64-bit integer; JSON null gives an empty value. */
  public static final class OptionalLongDeserializer extends JsonDeserializer<OptionalLong> {

    /** Creates the deserializer. */
    public OptionalLongDeserializer() {}

    @Override
    public OptionalLong deserialize(final JsonParser parser, final DeserializationContext context)
        throws IOException {
      final BigInteger value = read(parser, context, Long.class);
      if (value.bitLength() > 63) {
        throw context.weirdStringException(
            parser.getValueAsString(), Long.class, "Quantity does not fit a long");
      }
      return OptionalLong.of(value.longValueExact());
    }

    @Override
    public OptionalLong getNullValue(final DeserializationContext context) {
      return OptionalLong.empty();
    }
  }
}
