/*
 * Tests Connection.receive against a Device that plays the other end of the protocol on the
 * loopback address. connect() must overlap Connection.connect with Device.accept, so the two run
 * on different threads. Device.accept sends the 16x12 size. Each test then writes blocks or
 * partial headers with Device.block or device.out. It checks the rectangle that receive reports,
 * what receive returns, and the shared pixel buffer.
 */
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

// Connection.receive on a 16x12 display (an image file may have as many bytes as it has pixels),
// fed by a device on the loopback address.
public class ConnectionTest {
  Device device;
  Connection connection;
  int[] pixel = new int[16 * 12];
  Rectangle rect = new Rectangle();

  @After
  public void close() throws Exception {
    if (connection != null) connection.disconnect();
    if (device != null) device.close();
  }

  // A connection joined to the pixel buffer, as the program joins them.
  void connect() throws Exception {
    // Closes any earlier pair first, so one test can reconnect several times on fresh sockets.
    close();
    device = new Device(16, 12);
    connection = new Connection(null);
    connection.setPixelBuffer(pixel);
    // Runs on a pool thread because device.accept below must happen while connect is still
    // running.
    CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(() -> connection.connect(TcpDisplayTest.HOST, device.port()));
    device.accept();
    assertTrue(connected.get());
  }

  // A PNG file of one colour, given as its samples.
  static byte[] png(int width, int height, int type, int... samples) throws Exception {
    BufferedImage image = new BufferedImage(width, height, type);
    // setPixel takes one sample per band, so TYPE_INT_RGB needs three samples and TYPE_BYTE_GRAY
    // one.
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.getRaster().setPixel(x, y, samples);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    ImageIO.write(image, "png", file);
    return file.toByteArray();
  }

  static void fill(int[] expected, int x, int y, int width, int height, int rgb) {
    // Rows are 16 pixels apart, so (2, 1) lands at index 2 + 16 = 18.
    for (int j = y; j < y + height; j++) for (int i = x; i < x + width; i++) expected[i + j * 16] = rgb;
  }

  void receives(int x, int y, int width, int height) {
    assertTrue(connection.receive(rect));
    assertEquals(new Rectangle(x, y, width, height), rect);
  }

  @Test
  public void blockFormsFillTheirRectangle() throws Exception {
    connect();
    int[] expected = new int[16 * 12];
    // Command 0 with planes(6, ...) sends 18 bytes: six red, six green, then six blue.
    device.block(2, 1, 3, 2, 0, Device.planes(6, 0x112233));
    receives(2, 1, 3, 2);
    fill(expected, 2, 1, 3, 2, 0x112233);
    // Command 1 carries one gray byte per pixel, and 0x44 is expected back as 0x444444.
    device.block(1, 3, 6, 1, 1, new byte[] {0x44, 0x44, 0x44, 0x44, 0x44, 0x44});
    receives(1, 3, 6, 1);
    fill(expected, 1, 3, 6, 1, 0x444444);
    device.block(5, 4, 3, 2, 2, png(3, 2, BufferedImage.TYPE_INT_RGB, 0xAA, 0x00, 0x55));
    receives(5, 4, 3, 2);
    fill(expected, 5, 4, 3, 2, 0xAA0055);
    device.block(0, 4, 2, 2, 3, png(2, 2, BufferedImage.TYPE_BYTE_GRAY, 0x77));
    receives(0, 4, 2, 2);
    fill(expected, 0, 4, 2, 2, 0x777777);
    // Only the low 24 bits are compared, so whatever receive puts in the top byte does not matter.
    for (int i = 0; i < pixel.length; i++) pixel[i] &= 0xffffff;
    assertArrayEquals(expected, pixel);
  }

  @Test
  public void badBlocksEndTheConnection() throws Exception {
    connect();
    // x 14 plus width 4 reaches 18, past the display's 16 columns.
    device.block(14, 0, 4, 1, 0, Device.planes(4, 0));
    assertFalse("outside the display", connection.receive(rect));
    connect();
    device.block(0, 0, 1, 1, 6, new byte[1]);
    assertFalse("unknown command", connection.receive(rect));
    connect();
    device.block(0, 0, 2, 2, 2, "no image".getBytes());
    assertFalse("unreadable image", connection.receive(rect));
  }

  @Test
  public void timeoutOnlyBetweenBlocksKeepsTheConnection() throws Exception {
    connect();
    // Nothing was sent, and receive still returns true.
    assertTrue("idle", connection.receive(rect));
    // Only x and y of a header arrive, so the read runs out while inside a block.
    device.out.write(Device.ints(0, 0));
    assertFalse("inside a block", connection.receive(rect));
  }
}
