/*
 * End-to-end tests that start the program through TcpDisplay.main, or as an applet inside a frame.
 * A Device on the loopback address plays the other end. Results are read from Swing components
 * found through Window.getWindows, from fields of TcpDisplay and DisplayPanel, and from the screen
 * through Robot. The program works on its own threads, so checks poll with waitFor every 20 ms for
 * up to 5 s. closeAll runs after each test and before each start. Windows from an earlier run are
 * therefore gone before the next search.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// What a user does with TcpDisplay, run through TcpDisplay.main (or the applet's init) against a
// device played on the loopback address; keys and the mouse go through java.awt.Robot.
public class TcpDisplayTest {
  /**
   * Used both as the address to connect to and inside the expected title and menu text;
   * ConnectionTest uses it too.
   */
  static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
  static Robot robot;
  TcpDisplay app;

  @After
  public void closeAll() throws Exception {
    // Each test that stores a program in app gets stop called on it here, whether it came from
    // main or from the applet.
    if (app != null) app.stop();
    app = null;
    // invokeAndWait makes the disposal finish before the next test searches the windows.
    SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
      if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
  }

  // The first component of a showing window that matches, once there is one.
  static Component shown(Predicate<Component> match) throws InterruptedException {
    // A one-element array lets the lambda hand back the match.
    Component[] found = {null};
    waitFor("a window with the component", () -> {
      // Only showing windows count. The assignment keeps the match from the window where the
      // search succeeded.
      for (Window w : Window.getWindows()) if (w.isShowing() && (found[0] = find(w, match)) != null) return true;
      return false;
    });
    return found[0];
  }

  static Component find(Component c, Predicate<Component> match) {
    // Searches depth first with the parent before its children, so the first match in component
    // order wins.
    if (match.test(c)) return c;
    Component found = null;
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) if (found == null) found = find(child, match);
    return found;
  }

  // The program that main() has started, found through the display panel in its window.
  static TcpDisplay started() throws InterruptedException {
    // The panel's tcpDisplay field leads back to the program that owns the window.
    return ((DisplayPanel) shown(c -> c instanceof DisplayPanel)).tcpDisplay;
  }

  TcpDisplay start(String... args) throws Exception {
    // Without this, started() could find the panel of a program from an earlier call.
    closeAll();
    TcpDisplay.main(args);
    return app = started();
  }

  Device connected(int width, int height) throws Exception {
    Device device = new Device(width, height);
    start(HOST, "" + device.port());
    // The Device was listening before start, so the client's connect can happen before accept is
    // called. accept then sends the display size.
    device.accept();
    waitForStatus("Waiting for data...");
    return device;
  }

  void waitForStatus(String text) throws InterruptedException {
    // Polls statusText from the test thread rather than the event dispatch thread.
    waitFor("the status \"" + text + "\"", () -> text.equals(app.displayPanel.statusText));
  }

  JMenuItem item(String name) {
    try {
      // getDeclaredField with setAccessible reads the menu item whatever the field's access.
      Field field = DisplayPanel.class.getDeclaredField(name);
      field.setAccessible(true);
      return (JMenuItem) field.get(app.displayPanel);
    } catch (ReflectiveOperationException e) {
      // A renamed or missing field fails the test instead of throwing a checked exception.
      throw new AssertionError(e);
    }
  }

  void waitForConnectEnabled() throws InterruptedException {
    // An enabled "Connect to..." item is the sign that the program is ready for a new connection.
    waitFor("\"Connect to...\" enabled", () -> item("jMenuItemConnect").isEnabled());
  }

  @BeforeClass
  public static void makeRobot() throws Exception {
    // new Robot() throws AWTException in a headless environment, so these tests need a screen.
    robot = new Robot();
  }

  static void move(Component c, int x, int y) {
    // The offsets are relative to the component, which must be showing on screen.
    Point p = c.getLocationOnScreen();
    robot.mouseMove(p.x + x, p.y + y);
  }

  static void click(Component c, int x, int y, int button) {
    move(c, x, y);
    robot.mousePress(button);
    robot.mouseRelease(button);
    // waitForIdle lets the event queue handle the click before the next step.
    robot.waitForIdle();
  }

  static void key(int code) {
    robot.keyPress(code);
    robot.keyRelease(code);
    robot.waitForIdle();
  }

  // Right click on the display, then a left click on the menu entry with this text.
  void choose(String text) throws Exception {
    click(app.displayPanel, 10, 10, InputEvent.BUTTON3_DOWN_MASK);
    // The popup is reached as the parent of a known item, so no window search is needed.
    JPopupMenu menu = (JPopupMenu) item("jMenuItemConnect").getParent();
    waitFor("the popup menu", menu::isShowing);
    Component entry = find(menu, c -> c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text));
    // Clicks 10 pixels in and halfway down the entry.
    click(entry, 10, entry.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK);
  }

  // What a window manager does when the user closes the window.
  static void closeWindow(JFrame frame) throws Exception {
    // invokeAndWait returns only after the program's window handling has run, so assertions can
    // follow at once.
    SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
  }

  // The connection dialog, once it has the keyboard focus.
  static JDialog dialog() throws InterruptedException {
    JDialog dialog = (JDialog) shown(c -> c instanceof JDialog && ((JDialog) c).getTitle().equals("Connection settings"));
    // Keys from the Robot reach only the focused window, so the test waits for the dialog's focus.
    waitFor("the dialog's focus", dialog::isFocused);
    return dialog;
  }

  @Test
  public void showsTheDeviceDisplay() throws Exception {
    try (Device device = connected(40, 30)) {
      device.block(0, 0, 40, 30, 0, Device.planes(40 * 30, 0x102030));
      // Checking the first and last index shows the whole 40x30 block was written.
      waitFor("the block", () -> app.pixel[0] == 0x102030 && app.pixel[40 * 30 - 1] == 0x102030);
      assertEquals(new Dimension(40, 30), app.displayPanel.getSize());
      assertEquals("TCP Display V3.1 - " + HOST + ":" + device.port(), app.displayFrame.getTitle());
      Point p = app.displayPanel.getLocationOnScreen();
      // Samples the middle (20, 15) on screen; alpha is masked off before comparing.
      waitFor("drawn", () -> (robot.getPixelColor(p.x + 20, p.y + 15).getRGB() & 0xffffff) == 0x102030);
    }
  }

  @Test
  public void asksForTheHostWhenStartedWithoutOne() throws Exception {
    try (Device device = new Device(40, 30)) {
      // Runs on its own thread so the test can go on to answer the dialog that main opens.
      new Thread(() -> TcpDisplay.main(new String[0])).start();
      JDialog first = dialog();
      app = started();
      // Escape dismisses the dialog, and the program then enables "Connect to..." again.
      key(KeyEvent.VK_ESCAPE);
      waitForConnectEnabled();
      assertFalse(first.isShowing());

      // invokeLater leaves the test thread free to wait for the dialog the click opens.
      SwingUtilities.invokeLater(item("jMenuItemConnect")::doClick);
      JDialog second = dialog();
      SwingUtilities.invokeAndWait(() -> {
        ((JTextField) find(second, c -> c.getClass() == JTextField.class)).setText(HOST);
        ((JSpinner) find(second, c -> c instanceof JSpinner)).setValue(device.port());
      });
      key(KeyEvent.VK_ENTER);
      device.accept();
      waitFor("connected", () -> app.connected);
    }
  }

  @Test
  public void sendsKeys() throws Exception {
    try (Device device = connected(40, 30)) {
      // keys and codes are matched by index. Each key must arrive as an event of type 1 with its
      // code and 0.
      int[] keys = {KeyEvent.VK_A, KeyEvent.VK_ENTER, KeyEvent.VK_F1, KeyEvent.VK_F12, KeyEvent.VK_HOME,
                    KeyEvent.VK_LEFT, KeyEvent.VK_PAGE_UP};
      int[] codes = {'a', 13, 0xB5, 0xC0, 0xCF, 0xCC, 0xD1};
      waitFor("the display's focus", app.displayPanel::isFocusOwner);
      for (int i = 0; i < keys.length; i++) {
        key(keys[i]);
        // event() returns null on the 2 s read timeout, which fails this assertion.
        assertArrayEquals(new int[] {1, codes[i], 0}, device.event());
      }
    }
  }

  @Test
  public void touchRepeatsWhileHeldStill() throws Exception {
    try (Device device = connected(320, 60)) {
      move(app.displayPanel, 260, 20);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      // Holds the press for 750 ms without moving.
      Thread.sleep(750);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      int count = 0;
      // Reads touches until a read times out; every touch must carry the press position (260, 20).
      for (int[] e; (e = device.event()) != null; count++) assertArrayEquals(new int[] {2, 260, 20}, e);
      // The range leaves slack for timing around the repeats.
      assertTrue("the press and its repeats at 500, 600 and 700 ms: " + count, count >= 3 && count <= 5);

      // A move of more than 4 pixels ends the repeating before it starts.
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      Thread.sleep(200);
      move(app.displayPanel, 266, 20);
      Thread.sleep(700);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      // Only the press's own touch arrives. Neither the move nor the release sends anything, and
      // the next read times out.
      assertArrayEquals(new int[] {2, 260, 20}, device.event());
      assertNull(device.event());
    }
  }

  @Test
  public void popupMenuDisconnectsAndConnects() throws Exception {
    try (Device device = connected(200, 150)) {
      choose("Disconnect");
      // Blocks up to the 2 s read timeout until the client's close is seen.
      assertTrue(device.closedByClient());
      waitForStatus("Connection closed.");

      choose("Connect to...");
      Component cancel = find(dialog(), c -> c instanceof AbstractButton && ((AbstractButton) c).getText().equals("Cancel"));
      click(cancel, 5, 5, InputEvent.BUTTON1_DOWN_MASK);
      waitForConnectEnabled();

      // The menu offers the last host by name, and choosing it reconnects without the dialog.
      choose("Connect to '" + HOST + "'");
      // The same server socket accepts the second connection.
      device.accept();
      waitFor("connected again", () -> app.connected);
    }
  }

  @Test
  public void closedConnectionDimsTheLastPicture() throws Exception {
    try (Device device = connected(40, 30)) {
      device.block(0, 0, 40, 30, 0, Device.planes(40 * 30, 0xFF8040));
      waitFor("the block", () -> app.pixel[40 * 30 - 1] == 0xFF8040);
      device.socket.close();
      waitForStatus("Connection closed.");
      waitForConnectEnabled();
      // Each channel is halved and rounded down: 0xFF to 0x7F, 0x80 to 0x40, 0x40 to 0x20.
      assertEquals(0x7F4020, app.pixel[0]);
    }
  }

  @Test
  public void failedAttemptsEndWithAMessage() throws Exception {
    int port;
    // The socket is closed at the end of this block, so nothing listens on the port and the
    // connection is refused.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }
    start(HOST, "" + port);
    waitForStatus("Connection failed.");
    waitForConnectEnabled();
    // Names under .invalid never resolve, which gives the unknown-host status.
    start("no-such-host.invalid");
    waitForStatus("Connection failed: unknown host.");
    // Sizes 0 and 65535 are both rejected, and the client then closes the connection.
    for (int size : new int[] {0, 65535}) {
      try (Device device = new Device(size, size)) {
        start(HOST, "" + device.port());
        device.accept();
        waitForStatus("Invalid display size " + size + "x" + size + " received.");
        assertTrue(device.closedByClient());
      }
    }
  }

  // The applet in a frame standing for the applet host's page; init() is called on the event
  // dispatch thread, as IcedTea-Web does.
  TcpDisplay applet(Device device, String detachWindow, int width, int height) throws Exception {
    app = new TcpDisplay();
    app.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return getCodeBase(); }
      public URL getCodeBase() {
        // The code base points at HOST, and the device port comes from the port parameter.
        try { return new URL("http://" + HOST + ":8000/"); } catch (Exception e) { throw new RuntimeException(e); }
      }
      public String getParameter(String name) {
        // Only port and DetachWindow are answered; every other parameter is null.
        return name.equals("port") ? "" + device.port() : name.equals("DetachWindow") ? detachWindow : null;
      }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int w, int h) { }
    });
    SwingUtilities.invokeAndWait(() -> {
      JFrame page = new JFrame("page");
      // These tests pass a device size equal to this applet size when the display should stay
      // inside, and a different one when it should move to a frame.
      app.setPreferredSize(new Dimension(width, height));
      page.add(app);
      page.pack();
      page.setVisible(true);
      app.init();
    });
    // start runs on the test thread, after init has finished on the event dispatch thread.
    app.start();
    device.accept();
    waitForStatus("Waiting for data...");
    return app;
  }

  @Test
  public void appletShowsTheDisplayInside() throws Exception {
    try (Device device = new Device(40, 30)) {
      applet(device, null, 40, 30);
      assertSame(app.getContentPane(), app.displayPanel.getParent());
      assertNull(app.displayFrame);
    }
  }

  @Test
  public void appletDetachesAndTakesTheDisplayBack() throws Exception {
    try (Device device = new Device(40, 30)) {
      applet(device, "1", 40, 30);
      assertSame(app.displayFrame.getContentPane(), app.displayPanel.getParent());
      // While the display is detached, appletLabel takes its place in the applet.
      assertSame(app.getContentPane(), app.appletLabel.getParent());
      closeWindow(app.displayFrame);
      assertSame(app.getContentPane(), app.displayPanel.getParent());
      assertNull(app.appletLabel.getParent());

      // The same item detaches the display and takes it back, one state per click.
      SwingUtilities.invokeAndWait(item("jMenuItemDetachWindow")::doClick);
      assertTrue(app.displayFrame.isShowing());
      assertSame(app.displayFrame.getContentPane(), app.displayPanel.getParent());
      SwingUtilities.invokeAndWait(item("jMenuItemDetachWindow")::doClick);
      assertSame(app.getContentPane(), app.displayPanel.getParent());
      // closedByClient is false on a read timeout, so the connection stayed open.
      assertFalse(device.closedByClient());
    }
  }

  @Test
  public void appletShowsOtherSizesInAFrameAndClosingItDisconnects() throws Exception {
    try (Device device = new Device(50, 40)) {
      // The device's 50x40 size differs from the applet's 40x30.
      applet(device, null, 40, 30);
      assertSame(app.displayFrame.getContentPane(), app.displayPanel.getParent());
      closeWindow(app.displayFrame);
      assertTrue(device.closedByClient());
      assertEquals("Connection closed.", app.appletLabel.getText());
    }
  }

  @Test
  public void closingTheWindowEndsTheProgram() throws Exception {
    try (Device device = new Device(40, 30)) {
      // Runs in a separate JVM because the test checks that closing the window ends the whole
      // process.
      String java = System.getProperty("java.home") + "/bin/java";
      Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
          CloseWindow.class.getName(), HOST, "" + device.port()).inheritIO().start();
      device.accept();
      assertTrue(program.waitFor(15, TimeUnit.SECONDS));
      // CloseWindow exits with 1 if it is still alive 10 s after the close, so 0 means the program
      // ended it.
      assertEquals(0, program.exitValue());
      assertTrue(device.closedByClient());
    }
  }

  // Starts the program, then closes its window once it is connected.
  public static class CloseWindow {
    public static void main(String[] args) throws Exception {
      TcpDisplay.main(args);
      TcpDisplay app = started();
      waitFor("connected", () -> app.connected);
      closeWindow(app.displayFrame);
      // Reached only if closing the window did not end the JVM.
      Thread.sleep(10000);
      System.exit(1);
    }
  }
}
