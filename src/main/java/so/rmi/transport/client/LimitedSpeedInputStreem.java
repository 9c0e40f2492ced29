/*
 * Wraps an InputStream and throttles it to an average rate of maxSpeed bytes per millisecond,
 * measured from the first read. Both read methods compare total bytes against elapsed time and
 * sleep until the average falls back to the limit. When STL reports a delay, every call also
 * sleeps that fixed time. Every call prints its measured rate, multiplied by 1000 to give bytes
 * per second, to standard output.
 */
package so.rmi.transport.client;

import java.io.IOException;
import java.io.InputStream;

import so.rmi.transport.STL;

public class LimitedSpeedInputStreem extends InputStream {

    private final InputStream in;

    /**
     * Set on the first read and never reset, so the limit applies to the average over the whole
     * stream, not to recent reads.
     */
    private long start;

    private long len = 0;

    private final double maxSpeed = STL.getLimitedSpeed();
    private final String name;

    public LimitedSpeedInputStreem(InputStream in, String name) {
        this.in = in;
        this.name = name;
        System.out.println("maxSpeed = " + maxSpeed);
        System.out.println("delay = " + STL.getDelay());
    }

    @Override
    public synchronized int read() throws IOException {
        if (len > 0) {
            // Adding 1 keeps t positive, so a read in the same millisecond as start does not
            // divide by zero.
            long t = System.currentTimeMillis() - start + 1;
            double speed = (double) len / t;
            if (speed > maxSpeed) {
                // The sleep makes len / t equal maxSpeed. For example, with maxSpeed 2, len 1000
                // and t 300, the speed of 3.33 is too high and dt = 500 - 300 = 200 ms.
                long dt = ((long) (len / maxSpeed)) - t;
                if (dt > 0) {
                    System.out.println("<" + name + "> read speed " + (speed * 1000) + "  dt " + dt + " len=" + 1 + " total_len=" + len + " sleep");
                    try {
                        Thread.sleep(dt);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    t = System.currentTimeMillis() - start + 1;
                    speed = (double) len / t;
                }
            }
            System.out.println("<" + name + "> read speed " + (speed * 1000) + "  t " + t + " len=" + 1 + " total_len=" + len);
            if (STL.isDelaySet()) {
                System.out.println("<" + name + "> is set delay for read = " + STL.getDelay() + "ms " + "sleep");
                try {
                    Thread.sleep(STL.getDelay());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            System.out.println("<" + name + "> read speed x  t 0 len=" + 1 + " total_len=" + len);
            // The first single-byte read only starts the clock and is never delayed.
            start = System.currentTimeMillis();
        }
        int b = in.read();
        // End of stream (-1) adds nothing to the byte count.
        if (b != -1) {
            len += 1;
        }
        return b;
    }

    @Override
    public synchronized int read(byte[] b, int off, int lenght) throws IOException {
        // Data is read first and the pause comes after it, so the throttle delays the caller, not
        // the arrival of the bytes. The clock starts after the first read returns, so a first read
        // of 4096 bytes with maxSpeed 2 sees t near 1 and sleeps about 2047 ms.
        int count = in.read(b, off, lenght);
        if (len == 0) {
            start = System.currentTimeMillis();
        }
        if (count != -1) {
            len += count;
        }
        long t = System.currentTimeMillis() - start + 1;
        double speed = (double) len / t;
        if (speed > maxSpeed) {
            long dt = ((long) (len / maxSpeed)) - t;
            if (dt > 0) {
                System.out.println("<" + name + "> read speed " + (speed * 1000) + "  dt " + dt + " len=" + count + " total_len=" + len + " sleep");
                try {
                    Thread.sleep(dt);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                t = System.currentTimeMillis() - start + 1;
                speed = (double) len / t;
            }
        }
        System.out.println("<" + name + "> read speed " + (speed * 1000) + "  t " + t + " len=" + count + " total_len=" + len);
        if (STL.isDelaySet()) {
            System.out.println("<" + name + "> is set delay for read = " + STL.getDelay() + "ms " + "sleep");
            try {
                Thread.sleep(STL.getDelay());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return count;
    }

    @Override
    public int available() throws IOException {
        System.out.println("<" + name + "> availabe()");
        return in.available();
    }

    @Override
    public void close() throws IOException {
        // Reports the average over the stream's whole life before closing the wrapped stream.
        long t = System.currentTimeMillis() - start + 1;
        double speed = (double) len / t;
        System.out.println("<" + name + "> read close speed " + (speed * 1000) + "  t " + t + "  len=" + len);
        in.close();
    }
}
