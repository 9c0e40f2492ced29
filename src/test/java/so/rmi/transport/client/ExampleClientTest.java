package so.rmi.transport.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExampleClientTest {

  // the example, run as a client program whose standard input is closed, lists the
  // server side's registry, and on exit its shutdown hook tells the server (opcode 17)
  @Test
  public void exampleRunsAndClosesItsChannelOnExit() throws Exception {
    StandIn standIn = new StandIn(0);
    File output = File.createTempFile("example", ".out");
    output.deleteOnExit();
    Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "ExampleClient",
        "127.0.0.1", "" + standIn.port(), "" + StandIn.registryPort(), "1")
        .redirectErrorStream(true).redirectOutput(output).start();
    example.getOutputStream().close();
    assertTrue(example.waitFor(60, TimeUnit.SECONDS));
    String printed = Files.readString(output.toPath());
    assertTrue(printed, printed.contains("server registry names: [example]"));
    assertTrue(printed, printed.contains("callback registry on port"));
    standIn.awaitLine("channel 1: opcode 17");
    standIn.server.stop();
  }
}
