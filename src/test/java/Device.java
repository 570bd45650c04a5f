import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// The device's side of the display protocol on the loopback address, played by the tests.
class Device implements AutoCloseable {
  final ServerSocket server;
  final int width, height;
  Socket socket;
  OutputStream out;
  DataInputStream in;

  Device(int width, int height) throws IOException {
    this.width = width;
    this.height = height;
    // Port 0 takes any free port, and only the loopback address is bound.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // A client that never connects fails the test after 5 s instead of hanging it.
    server.setSoTimeout(5000);
  }

  int port() {
    return server.getLocalPort();
  }

  // Takes the client's connection and sends the display size.
  Device accept() throws IOException {
    socket = server.accept();
    // Reads wait 2 s, and event() and closedByClient() turn that timeout into their answer.
    socket.setSoTimeout(2000);
    out = socket.getOutputStream();
    in = new DataInputStream(socket.getInputStream());
    out.write(ints(width, height));
    return this;
  }

  void block(int x, int y, int w, int h, int command, byte[] data) throws IOException {
    out.write(ints(x, y, w, h, command));
    // Only the image forms, commands 2 and up, carry a byte count. Commands 0 and 1 take their
    // size from the rectangle.
    if (command >= 2) out.write(ints(data.length));
    out.write(data);
  }

  // The three colour planes of a rectangle of one colour.
  static byte[] planes(int pixels, int rgb) {
    byte[] data = new byte[3 * pixels];
    // Plane 0 takes bits 16 to 23, plane 1 bits 8 to 15 and plane 2 bits 0 to 7. So planes(2,
    // 0x112233) gives 11 11 22 22 33 33.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (rgb >> (16 - 8 * (i / pixels)));
    return data;
  }

  // The next 12 bytes from the client as three ints; null when none come within the timeout.
  int[] event() throws IOException {
    byte[] b = new byte[12];
    try {
      in.readFully(b);
    } catch (java.net.SocketTimeoutException e) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    return new int[] {buffer.getInt(), buffer.getInt(), buffer.getInt()};
  }

  // True when the client has closed the connection.
  boolean closedByClient() throws IOException {
    try {
      return in.read() < 0;
    } catch (java.net.SocketTimeoutException e) {
      return false;
    } catch (java.net.SocketException e) {
      return true;
    }
  }

  static byte[] ints(int... values) {
    ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
    for (int v : values) buffer.putInt(v);
    return buffer.array();
  }

  public void close() throws IOException {
    if (socket != null) socket.close();
    server.close();
  }
}
