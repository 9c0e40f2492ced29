// Example client program: ExampleClient <host> <basePort> <registryPort> <wildCard>
// Installs the transport as its RMI socket factory, lists the server side's RMI registry through
// it, exports a registry of its own for callbacks and waits for a wild card, until its standard
// input ends.

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.util.Arrays;

import so.rmi.transport.CallbackInfo;
import so.rmi.transport.Handler;
import so.rmi.transport.client.ClientTransportLayer;

public class ExampleClient {

  public static void main(String[] args) throws Exception {
    String host = args[0];
    int wildCard = Integer.parseInt(args[3]);
    ClientTransportLayer layer = new ClientTransportLayer(host, Integer.parseInt(args[1]));
    RMISocketFactory.setSocketFactory(layer);
    ClientTransportLayer.setRejectHandler(() -> System.out.println("rejected by the server"));
    layer.setSupportRMIFactory();

    String[] names = LocateRegistry.getRegistry(host, Integer.parseInt(args[2])).list();
    System.out.println("server registry names: " + Arrays.toString(names));

    LocateRegistry.createRegistry(CallbackInfo.getPort());
    System.out.println("callback registry on port " + CallbackInfo.getPort());

    layer.addWildCard(wildCard, new Handler() {
      @Override
      public void run(Socket socket) throws IOException {
        System.out.println("wild card " + wildCard + ": " + new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        socket.close();
      }

      @Override
      public void reject() {
        System.out.println("wild card " + wildCard + " rejected");
      }
    });

    while (System.in.read() != -1) {
      // wait for the end of standard input
    }
    // the exported registry would keep the JVM running; the shutdown hook closes the channel
    System.exit(0);
  }
}
