/*
 * Passes byte counts from transport code in this package to a BytesTransferHandler bound to the
 * calling thread. register and unregister act only on the calling thread's slot, and sentBytes and
 * recievedBytes do nothing on a thread that has no handler.
 */
package so.rmi.transport.client;

/**
 * Keeps a per-thread handler that is notified about sent and received bytes.
 */
public final class DataTransferRegistry {

    private final static DataTransferRegistry INSTANCE = new DataTransferRegistry();
    private final ThreadLocal<BytesTransferHandler> trLocal = new ThreadLocal<BytesTransferHandler>();

    private DataTransferRegistry() {
    }

    public static DataTransferRegistry getInstance() {
        return INSTANCE;
    }

    void sentBytes(int sent) {
        BytesTransferHandler bh = trLocal.get();
        if (bh != null) {
            bh.sentBytes(sent);
        }
    }

    void recievedBytes(int recieved) {
        BytesTransferHandler bh = trLocal.get();
        if (bh != null) {
            bh.recievedBytes(recieved);
        }
    }

    public void register(BytesTransferHandler bh) {
        trLocal.set(bh);
    }

    public void unregister() {
        trLocal.set(null);
    }
}
