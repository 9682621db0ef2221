package app.encoding;

import java.io.IOException;

/**
 * Encodes one object into a context that the caller supplies.
 */
public interface ObjectEncoder {
  /**
   * Encodes obj to ctx.
   *
   * @param obj The object that is encoded to ctx.
   * @param ctx The encoding context.
   */
  void encode(Object obj, Object ctx) throws IOException;
}
