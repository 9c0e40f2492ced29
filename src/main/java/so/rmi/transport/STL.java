package so.rmi.transport;

/**
 * Settings and logging shared by the whole transport.<br />
 */
public final class STL {

  // how much is logged: 10 connections, 20 opcodes, 21 details
  public static int logLevel = Integer.getInteger("so.rmi.transport.logLevel", 0);

  private STL() {
  }

  // prints one log line
  public static void log(String message) {
    System.out.println("[" + Thread.currentThread().getName() + "] " + message);
  }

  // logs a sent opcode
  public static void sndLog(int opcode) {
    log("send opcode " + opcode);
  }

  // logs a received opcode
  public static void rcvLog(int opcode) {
    log("received opcode " + opcode);
  }

  // dotted form of a 4-byte address, bytes read unsigned
  public static String getAddressString(byte[] address) {
    return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
  }

  // speed limit in bytes per ms, read at each call; 0 is no limit
  public static double getLimitedSpeed() {
    return Double.parseDouble(System.getProperty("so.rmi.transport.limitedSpeed", "0"));
  }

  public static boolean isSpeedLimited() {
    return getLimitedSpeed() > 0;
  }

  // delay added to every read and write in ms, read at each call; 0 is no delay
  public static long getDelay() {
    return Long.parseLong(System.getProperty("so.rmi.transport.delay", "0"));
  }

  public static boolean isDelaySet() {
    return getDelay() > 0;
  }
}
