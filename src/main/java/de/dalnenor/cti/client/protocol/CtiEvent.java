package de.dalnenor.cti.client.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import de.dalnenor.cti.csta.CstaException;
import de.dalnenor.cti.csta.CtiCall;

/**
 * A CSTA message with its invoke id, and its framing on the wire, used by both the server side
 * (ClientAdaptor) and the client side (DefaultTransportAdaptor): a 4-byte header (two zero bytes,
 * then the whole message's length in bytes, header included, as a big-endian 16 bit number), the
 * invoke id as 4 ASCII digits, then the XML document in UTF-8.
 */
public class CtiEvent {

  /** The invoke id unsolicited events carry. */
  public static final String EVENT_INVOKE_ID = "9999";

  private static final int HEADER_LENGTH = 4;
  private static final int INVOKE_ID_LENGTH = 4;

  private final String invokeId;
  private final CtiCall call;

  public CtiEvent(String anInvokeId, CtiCall aCall) {
    this.invokeId = anInvokeId;
    this.call = aCall;
  }

  public String getInvokeId() {
    return invokeId;
  }

  public CtiCall getCall() {
    return call;
  }

  /** Writes this message as one frame. */
  public void write(OutputStream anOut) throws IOException {
    byte[] xml = call.toBytes();
    int length = HEADER_LENGTH + INVOKE_ID_LENGTH + xml.length;
    if (length > 0xFFFF) {
      throw new IOException("CSTA message too long: " + length + " bytes");
    }
    byte[] frame = new byte[length];
    frame[2] = (byte) (length >> 8);
    frame[3] = (byte) length;
    System.arraycopy(String.format("%04d", Integer.parseInt(invokeId)).getBytes(StandardCharsets.US_ASCII), 0,
        frame, HEADER_LENGTH, INVOKE_ID_LENGTH);
    System.arraycopy(xml, 0, frame, HEADER_LENGTH + INVOKE_ID_LENGTH, xml.length);
    anOut.write(frame);
    anOut.flush();
  }

  /**
   * Reads one frame. Throws EOFException when the stream ends, and CstaException for a frame whose
   * header or XML is not valid (the frame is consumed all the same).
   */
  public static CtiEvent read(DataInputStream anIn) throws IOException, CstaException {
    byte[] header = new byte[HEADER_LENGTH];
    anIn.readFully(header);
    int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
    if (length < HEADER_LENGTH + INVOKE_ID_LENGTH) {
      throw new IOException("Invalid CSTA frame length " + length);
    }
    byte[] body = new byte[length - HEADER_LENGTH];
    anIn.readFully(body);
    String invokeId = new String(body, 0, INVOKE_ID_LENGTH, StandardCharsets.US_ASCII);
    if (!invokeId.matches("\\d{4}")) {
      throw new CstaException("Invalid invoke id '" + invokeId + "'");
    }
    byte[] xml = new byte[body.length - INVOKE_ID_LENGTH];
    System.arraycopy(body, INVOKE_ID_LENGTH, xml, 0, xml.length);
    return new CtiEvent(invokeId, CtiCall.parse(xml));
  }

  @Override
  public String toString() {
    return invokeId + " " + call;
  }
}
