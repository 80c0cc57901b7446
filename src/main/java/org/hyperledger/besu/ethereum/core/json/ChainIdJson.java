package org.hyperledger.besu.ethereum.core.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.math.BigInteger;

/** Reading of a chain id from JSON. */
public final class ChainIdJson {

  private ChainIdJson() {}

  /** Reads a chain id written as a hex quantity or a plain JSON integer. */
  public static final class Deserializer extends JsonDeserializer<BigInteger> {

    /** Creates the deserializer. */
    public Deserializer() {}

    @Override
    public BigInteger deserialize(final JsonParser parser, final DeserializationContext context)
        throws IOException {
      return QuantityJson.read(parser, context, BigInteger.class);
    }
  }
}
