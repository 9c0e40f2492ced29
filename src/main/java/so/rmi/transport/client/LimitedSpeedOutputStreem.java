/*
 * Wraps an OutputStream and throttles it to an average of maxSpeed bytes per millisecond, measured
 * from the first write. Each write compares total bytes against elapsed time and sleeps until the
 * average reaches the limit, then adds STL's fixed delay when one is set. Each call logs its
 * measured rate, in bytes per second, to standard output.
 */
package so.rmi.transport.client;

import java.io.IOException;
import java.io.OutputStream;

import so.rmi.transport.STL;

public class LimitedSpeedOutputStreem extends OutputStream {

    private final OutputStream out;

    private long start;

    private long len = 0;

    private final double maxSpeed = STL.getLimitedSpeed();

    private final String name;

    public LimitedSpeedOutputStreem(OutputStream out, String name) {
        this.out = out;
        this.name = name;
    }

    @Override
    public void write(int b) throws IOException {
        // The first single-byte write only starts the clock; later ones are checked against the
        // bytes already written, before this byte is counted.
        if (len > 0) {
            long t = System.currentTimeMillis() - start + 1;
            double speed = (double) len / t;
            if (speed > maxSpeed) {
                long dt = ((long) (len / maxSpeed)) - t;
                if (dt > 0) {
                    System.out.println("<" + name + "> write speed " + (speed * 1000) + "  dt " + dt + " len=" + 1 + " total_len=" + len + " sleep");
                    try {
                        // An interrupt only cuts this pause short; the thread goes on to write.
                        Thread.sleep(dt);
                    } catch (InterruptedException e) {
                    }
                    t = System.currentTimeMillis() - start + 1;
                    speed = (double) len / t;
                }
            }
            System.out.println("<" + name + "> write speed " + (speed * 1000) + "  t " + t + "  len=" + 1 + " total_len" + len);
            if (STL.isDelaySet()) {
                System.out.println("<" + name + "> is set delay for write = " + STL.getDelay() + "ms " + "sleep");
                try {
                    Thread.sleep(STL.getDelay());
                } catch (InterruptedException e) {
                }
            }
        } else {
            System.out.println("<" + name + "> write speed x  t 0 len=" + 1 + " total_len=" + len);
            start = System.currentTimeMillis();
        }
        out.write(b);
        len += 1;
    }

    @Override
    public synchronized void write(byte[] b, int off, int lenght) throws IOException {
        if (len == 0) {
            start = System.currentTimeMillis();
        }
        // The new bytes are counted before the check and the sleep comes before the write, so the
        // pause delays the data itself. For example, with maxSpeed 1, a first write of 500 bytes
        // gives t = 1 and sleeps 499 ms before anything is sent.
        len += lenght;
        long t = System.currentTimeMillis() - start + 1;
        double speed = (double) len / t;
        if (speed > maxSpeed) {
            long dt = ((long) (len / maxSpeed)) - t;
            if (dt > 0) {
                System.out.println("<" + name + "> write speed " + (speed * 1000) + "  dt " + dt + "  len=" + lenght + " totla_len=" + len + " sleep");
                try {
                    Thread.sleep(dt);
                } catch (InterruptedException e) {
                }
                t = System.currentTimeMillis() - start + 1;
                speed = (double) len / t;
            }
        }
        System.out.println("<" + name + "> write speed " + (speed * 1000) + "  t " + t + " len=" + lenght + " total_len=" + len);
        if (STL.isDelaySet()) {
            System.out.println("<" + name + "> is set delay for write = " + STL.getDelay() + "ms " + "sleep");
            try {
                Thread.sleep(STL.getDelay());
            } catch (InterruptedException e) {
            }
        }
        out.write(b, off, lenght);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Reports the average over the whole stream before closing the wrapped stream.
        long t = System.currentTimeMillis() - start + 1;
        double speed = (double) len / t;
        System.out.println("<" + name + "> write close speed " + (speed * 1000) + "  t " + t + "  len=" + len);
        out.close();
    }
}
