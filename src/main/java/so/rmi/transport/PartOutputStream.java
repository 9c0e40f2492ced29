package so.rmi.transport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one part into a stream that goes on after it: each write is sent as
 * an <code>int</code> length followed by its bytes, and <code>close()</code>
 * ends the part with a length of 0 without closing the stream underneath.<br />
 * Read back with <code>PartInputStream</code>.<br />
 */
public class PartOutputStream extends OutputStream {

  private final DataOutputStream out;
  private boolean closed = false;

  public PartOutputStream(OutputStream out) {
    this.out = new DataOutputStream(out);
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (closed) {
      throw new IOException("Part has been closed");
    }
    // an empty chunk would end the part
    if (len > 0) {
      out.writeInt(len);
      out.write(b, off, len);
    }
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      closed = true;
      out.writeInt(0);
      out.flush();
    }
  }
}
