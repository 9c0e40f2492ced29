package so.rmi.transport;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one part written by <code>PartOutputStream</code>: the part's bytes,
 * then end of stream. <code>close()</code> skips what is left of the part, so
 * the stream underneath, left open, goes on right after it.<br />
 */
public class PartInputStream extends InputStream {

  private final DataInputStream in;
  // bytes left in the current chunk
  private int remaining = 0;
  // the end of the part has been read
  private boolean end = false;

  public PartInputStream(InputStream in) {
    this.in = new DataInputStream(in);
  }

  // moves to a chunk with bytes left, false at the end of the part
  private boolean next() throws IOException {
    while (!end && remaining == 0) {
      remaining = in.readInt();
      end = remaining == 0;
    }
    return !end;
  }

  @Override
  public int read() throws IOException {
    if (!next()) {
      return -1;
    }
    int b = in.read();
    if (b == -1) {
      throw new EOFException();
    }
    remaining--;
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (!next()) {
      return -1;
    }
    int count = in.read(b, off, Math.min(len, remaining));
    if (count == -1) {
      throw new EOFException();
    }
    remaining -= count;
    return count;
  }

  @Override
  public int available() throws IOException {
    return end ? 0 : Math.min(remaining, in.available());
  }

  @Override
  public void close() throws IOException {
    while (next()) {
      in.skipNBytes(remaining);
      remaining = 0;
    }
  }
}
