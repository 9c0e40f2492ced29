package so.rmi.transport;

/**
 * Told when the server refuses a reconnecting client.<br />
 */
public interface RejectHandler {
  void reject();
}
