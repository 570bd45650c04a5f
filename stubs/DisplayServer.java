// Stand-in for the display device that TcpDisplay connects to. It is not the device: it is a small
// server on the loopback address that speaks the device's protocol (see Connection.java), so that
// the client can be run and tried by hand. It shows a picture, prints each key and touch it
// receives, draws them on its screen and sends the changed part back.
//
// Start: java stubs/DisplayServer.java [PORT] [IMAGE] [COMMAND]
//   PORT     TCP port, 2001 by default
//   IMAGE    picture file for the screen (the display takes its size); "-" or none: a plain 320x240
//   COMMAND  form of every block sent: 0 raw RGB planes (default), 1 raw gray, 2 PNG, 3 gray PNG,
//            4 JPEG, 5 gray JPEG
// Ends with Ctrl+C.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

public class DisplayServer {
  static final int LINE_HEIGHT = 20;
  static BufferedImage screen;
  static int command;
  static StringBuilder line = new StringBuilder();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 2001;
    BufferedImage picture = null;
    if (args.length > 1 && !args[1].equals("-")) {
      picture = ImageIO.read(new File(args[1]));
      if (picture == null) throw new IOException("Not a readable picture: " + args[1]);
    }
    command = args.length > 2 ? Integer.parseInt(args[2]) : 0;
    if (command < 0 || command > 5) throw new IllegalArgumentException("COMMAND is 0 to 5");
    screen = new BufferedImage(picture != null ? picture.getWidth() : 320,
                               picture != null ? picture.getHeight() : 240, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = screen.createGraphics();
    g.setColor(new Color(0x3060A0));
    g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
    if (picture != null) g.drawImage(picture, 0, 0, null);
    g.dispose();

    try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
      System.out.println("Display stand-in " + screen.getWidth() + "x" + screen.getHeight()
                         + " on " + server.getLocalSocketAddress() + ", command " + command);
      while (true) {
        try (Socket client = server.accept()) {
          System.out.println("client " + client.getRemoteSocketAddress());
          serve(client);
        } catch (IOException e) {
          System.out.println("connection ended: " + e.getMessage());
        }
      }
    }
  }

  static void serve(Socket client) throws IOException {
    DataInputStream in = new DataInputStream(client.getInputStream());
    OutputStream out = new BufferedOutputStream(client.getOutputStream());
    int width = screen.getWidth(), height = screen.getHeight();
    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(width).putInt(height).array());
    send(out, new Rectangle(0, 0, width, height));
    byte[] event = new byte[12];
    while (true) {
      try {
        in.readFully(event);
      } catch (EOFException e) {
        System.out.println("client closed the connection");
        return;
      }
      ByteBuffer b = ByteBuffer.wrap(event).order(ByteOrder.LITTLE_ENDIAN);
      int type = b.getInt(), first = b.getInt(), second = b.getInt();
      Graphics2D g = screen.createGraphics();
      Rectangle changed = null;
      if (type == 1) {
        System.out.println("key " + first);
        if (first >= 32 && first < 127) {
          line.append((char) first);
          changed = new Rectangle(0, Math.max(0, height - LINE_HEIGHT), width, Math.min(LINE_HEIGHT, height));
          g.setColor(Color.BLACK);
          g.fill(changed);
          g.setColor(Color.WHITE);
          // The end of the line stays in sight: leading characters go while it is too wide.
          while (line.length() > 1 && g.getFontMetrics().stringWidth(line.toString()) > width - 8) line.deleteCharAt(0);
          g.drawString(line.toString(), 4, height - 5);
        }
      } else if (type == 2) {
        System.out.println("touch " + first + " " + second);
        changed = new Rectangle(first - 2, second - 2, 5, 5).intersection(new Rectangle(0, 0, width, height));
        g.setColor(Color.YELLOW);
        g.fill(changed);
      } else {
        System.out.println("unknown event " + type);
      }
      g.dispose();
      if (changed != null && !changed.isEmpty()) send(out, changed);
    }
  }

  // One block: x, y, width, height and the command, each in 32 bits little-endian (the 16-bit values
  // with their padding), the size for an image, then the data in the chosen form.
  static void send(OutputStream out, Rectangle r) throws IOException {
    BufferedImage part = screen.getSubimage(r.x, r.y, r.width, r.height);
    if (command % 2 == 1) {
      BufferedImage gray = new BufferedImage(r.width, r.height, BufferedImage.TYPE_BYTE_GRAY);
      gray.createGraphics().drawImage(part, 0, 0, null);
      part = gray;
    }
    byte[] data;
    if (command == 0) {
      int n = r.width * r.height;
      int[] rgb = part.getRGB(0, 0, r.width, r.height, null, 0, r.width);
      data = new byte[3 * n];
      for (int i = 0; i < n; i++) {
        data[i] = (byte) (rgb[i] >> 16);
        data[n + i] = (byte) (rgb[i] >> 8);
        data[2 * n + i] = (byte) rgb[i];
      }
    } else if (command == 1) {
      data = ((DataBufferByte) part.getRaster().getDataBuffer()).getData();
    } else {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      ImageIO.write(part, command < 4 ? "png" : "jpeg", file);
      data = file.toByteArray();
    }
    ByteBuffer header = ByteBuffer.allocate(command >= 2 ? 24 : 20).order(ByteOrder.LITTLE_ENDIAN);
    header.putInt(r.x).putInt(r.y).putInt(r.width).putInt(r.height).putInt(command);
    if (command >= 2) header.putInt(data.length);
    out.write(header.array());
    out.write(data);
    out.flush();
  }
}
