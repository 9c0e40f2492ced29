package so.rmi.transport;

/**
 * Starts the transport's background tasks.<br />
 */
public final class ThreadPool {

  private ThreadPool() {
  }

  // runs the task on a new daemon thread of the given priority,
  // daemon so that a client's JVM can end and its shutdown hook run
  public static void startThread(int priority, Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.setPriority(priority);
    thread.start();
  }
}
