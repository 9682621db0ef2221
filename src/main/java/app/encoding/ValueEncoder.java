package app.encoding;

import java.io.IOException;

/**
 * Encodes one object as a single value into the given context.
 */
public interface ValueEncoder {
  /**
   * Encodes obj to ctx.
   *
   * @param obj The object that is encoded to ctx.
   * @param ctx The encoding context.
   */
  void encode(Object obj, Object ctx) throws IOException;
}
