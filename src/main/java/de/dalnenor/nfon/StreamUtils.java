package de.dalnenor.nfon;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads HTTP response bodies.
 */
public class StreamUtils {

  private StreamUtils() {
  }

  /** Reads the whole stream as UTF-8 text and closes it. */
  public static String readString(InputStream anIn) throws IOException {
    try (InputStream in = anIn) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
