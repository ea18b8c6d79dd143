// Stand-in for a LAN device that answers the shell's discover probes: it listens on UDP 47901 and
// answers each {"t":"bttv-probe"} to its sender with {"t":"bttv","id":ID}, ID from the command line.
// Start: java stubs/BttvPeer.java ID   (prints "ready" once it listens)
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public class BttvPeer {
  public static void main(String[] args) throws Exception {
    byte[] answer = ("{\"t\":\"bttv\",\"id\":\"" + args[0] + "\"}").getBytes(StandardCharsets.UTF_8);
    try (DatagramSocket sock = new DatagramSocket(47901)) {
      System.out.println("ready");
      byte[] buf = new byte[4096];
      while (true) {
        DatagramPacket pk = new DatagramPacket(buf, buf.length);
        sock.receive(pk);
        String s = new String(pk.getData(), 0, pk.getLength(), StandardCharsets.UTF_8);
        if (s.replace(" ", "").contains("\"t\":\"bttv-probe\""))
          sock.send(new DatagramPacket(answer, answer.length, pk.getSocketAddress()));
      }
    }
  }
}
