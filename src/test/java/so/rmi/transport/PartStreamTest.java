/*
 * Checks that PartOutputStream and PartInputStream frame a part so that the stream underneath
 * carries on right after it. The first test wraps a serialized object between plain ints. The
 * second stops reading partway and relies on close() to skip to the end of the part.
 */
package so.rmi.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.dgc.VMID;

import org.junit.Test;

public class PartStreamTest {

  // the signalling channel goes on after a part: the reader gets the object, then exactly the bytes after it
  @Test
  public void objectPartThenMoreBytesOnTheSameStream() throws Exception {
    VMID vmid = new VMID();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    out.writeInt(1);
    // ObjectOutputStream writes into the part, so its bytes go out as length-prefixed chunks
    // rather than raw.
    ObjectOutputStream oos = new ObjectOutputStream(new PartOutputStream(out));
    oos.writeObject(vmid);
    // Closing the part writes the 0 length that ends it but leaves out open, so the 15 can still
    // follow.
    oos.close();
    out.writeInt(15);
    out.write(new byte[] {1, 2, 3});

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
    assertEquals(1, in.readInt());
    // ObjectInputStream cannot read ahead into the 15, because the part reports end of stream at
    // its 0 length.
    ObjectInputStream ois = new ObjectInputStream(new PartInputStream(in));
    assertEquals(vmid, ois.readObject());
    ois.close();
    assertEquals(15, in.readInt());
    byte[] rest = new byte[3];
    in.readFully(rest);
    assertArrayEquals(new byte[] {1, 2, 3}, rest);
    assertEquals(-1, in.read());
  }

  // a reader that stops early is closed past the rest of the part
  @Test
  public void closeSkipsTheUnreadRestOfThePart() throws Exception {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    PartOutputStream part = new PartOutputStream(buffer);
    // Bytes written: int 4 and four bytes, then int 1 and one byte, then int 0, 17 in all; the 9
    // sits at offset 17.
    part.write(new byte[] {1, 2, 3, 4});
    part.write(5);
    part.close();
    buffer.write(9);

    ByteArrayInputStream in = new ByteArrayInputStream(buffer.toByteArray());
    PartInputStream reader = new PartInputStream(in);
    assertEquals(1, reader.read());
    // After one byte, 3 remain; close() skips them, then the 1-byte chunk, then reads the 0,
    // leaving in at the 9.
    reader.close();
    assertEquals(9, in.read());
  }
}
