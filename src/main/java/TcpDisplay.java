/*
 * Shows a remote framebuffer received over TCP, either inside an applet or, when started from
 * main, in its own window that begins at 640x480 and is rebuilt at the size the server reports.
 * init creates the Connection and builds the GUI on the event dispatch thread. The host and port
 * come from the applet code base and parameters, from command-line arguments, or from a connect
 * dialog, and each accepted choice starts a new background thread running run(). That thread
 * connects, sizes the shared pixel array to the server's display, and loops on receive, refreshing
 * each received rectangle until the connection ends or a newer thread replaces it. Typed keys,
 * special keys and left mouse presses are forwarded to the connection, and the panel can move
 * between the applet area and a separate frame.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TcpDisplay extends JApplet implements Runnable, KeyListener, MouseListener, WindowListener {
  Thread socketThread;
  /**
   * Shared buffer of DisplayWidth*DisplayHeight ints, handed to both the connection and the panel;
   * createDisplayPanel replaces it whenever the size changes.
   */
  int[] pixel;
  private int DisplayWidth;
  private int DisplayHeight;
  boolean connectionClosed = false;
  /**
   * True from a connect request until run finishes the attempt; connected is true from a valid
   * size check until run returns, and both decide how showDisplayPanel re-enables the menu.
   */
  boolean connecting = false;
  boolean connected = false;
  String hostName = null;
  /**
   * Besides the default port, 2001 is the value left out of window titles.
   */
  int tcpPort = 2001;
  String[] mainArgs = null;
  boolean inAnApplet = true;
  boolean inSeparateFrame = false;
  JFrame displayFrame = null;
  DisplayPanel displayPanel = null;
  String versionString = "TCP Display V3.1";
  Container container = null;
  /**
   * Size of the applet area; stays 0 when started from main.
   */
  int appletWidth, appletHeight;
  Connection connection = null;
  JLabel appletLabel;
  // "Stopping" is true when stop method of the applet is called
  boolean Stopping = false;

  /**
   * The flags must be set before init, because createGUI reads them.
   */
  public static void main(String[] argv) {
    TcpDisplay tcpDisplay = new TcpDisplay();
    tcpDisplay.mainArgs = argv;
    tcpDisplay.inAnApplet = false;
    tcpDisplay.inSeparateFrame = true;
    tcpDisplay.init();
    tcpDisplay.start();
  }

  public void init() {
    connection = new Connection(this);
    // An applet host may call init() on the event dispatch thread, where invokeAndWait can't be used.
    if (SwingUtilities.isEventDispatchThread()) createGUI();
    else try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          createGUI();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("createGUI didn't successfully complete");
    }
  }

  public void createGUI() {
    if (inAnApplet) {
      DisplayWidth = appletWidth = getWidth();
      DisplayHeight = appletHeight = getHeight();
      String param = getParameter("DetachWindow");
      // Integer.parseInt throws NumberFormatException for a non-numeric value, which init catches
      // and reports.
      if (param != null && Integer.parseInt(param) == 1) inSeparateFrame = true;
      appletLabel = new JLabel("Applet 'TcpDisplay' is running in detached window.");
      appletLabel.setHorizontalAlignment(SwingConstants.CENTER);
    } else {
      DisplayWidth = 640;
      DisplayHeight = 480;
    }
    createDisplayPanel();
    displayPanel.enableConnect(false, false);
    showDisplayPanel();
    System.out.println(versionString);

    String host = null;
    if (inAnApplet) {
      host = getCodeBase().getHost();
      String param = getParameter("port");
      if (param != null) tcpPort = Integer.parseInt(param);
      if (host == null || host.length() == 0) {
        // With no host known, the dialog's close handler starts the socket thread instead, so this
        // returns before the thread is created here.
        askForHost();
        return;
      } else {
        hostName = host;
      }
    } else {
      if (mainArgs == null || mainArgs.length == 0) {
        askForHost();
        return;
      } else {
        hostName = mainArgs[0];
        // Arguments are host and an optional port, e.g. "myhost 2002".
        if (mainArgs.length > 1) tcpPort = Integer.parseInt(mainArgs[1]);
      }
    }

    socketThread = new Thread(this);
    socketThread.start();
  }

  void createDisplayPanel() {
    pixel = new int[DisplayWidth * DisplayHeight];
    for (int i = 0; i < DisplayWidth * DisplayHeight; i++) pixel[i] = 0x000000;
    // The connection must receive the new buffer before any data arrives, or it would write into
    // the old one.
    connection.setPixelBuffer(pixel);
    // Removes the old panel from whichever container, applet pane or frame, currently holds it.
    if (displayPanel != null && container != null) container.remove(displayPanel);
    // The anonymous subclass supplies the menu actions, which need access to this applet's state.
    displayPanel = new DisplayPanel(this, DisplayWidth, DisplayHeight, pixel) {
      public void doConnect() {
        askForHost();
      }
      // Reconnect reuses the last hostName and tcpPort without asking again.
      public void doReconnect() {
        connecting = true;
        displayPanel.enableConnect(false, false);
        socketThread = new Thread(TcpDisplay.this);
        socketThread.start();
      }
      public void doDisconnect() {
        displayPanel.enableConnect(false, false);
        displayPanel.setStatus("Closing connection...", true);
        repaint();
        connection.disconnect();
      }
      public void modeChanged() {
        // Toggles between the separate frame and the applet pane, disposing the frame so
        // showDisplayPanel builds a fresh one.
        if (inSeparateFrame) {
          displayFrame.dispose();
          displayFrame = null;
        } else {
          getContentPane().remove(displayPanel);
        }
        inSeparateFrame = !inSeparateFrame;
        showDisplayPanel();
      }
    };
    displayPanel.addKeyListener(this);
    displayPanel.addMouseListener(this);
    displayPanel.setFocusable(true);
  }

  void showDisplayPanel() {
    // Detaching is only offered in an applet whose area matches the display size, since otherwise
    // the panel could not fit back into it.
    boolean detachVisible = (inAnApplet && DisplayWidth == appletWidth && DisplayHeight == appletHeight);
    displayPanel.setMenuDetachWindow(detachVisible, inSeparateFrame);
    if (inSeparateFrame) {
      if (displayFrame == null) {
        displayFrame = new JFrame();
        URL url = this.getClass().getResource("images/strampe.png");
        if (url != null) {
          ImageIcon icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(url));
          displayFrame.setIconImage(icon.getImage());
        }
        displayFrame.addWindowListener(this);
        displayFrame.setLocationByPlatform(true);
        displayFrame.setResizable(false);
      }
      if (connected) {
        // The port appears only when it differs from 2001, e.g. host h on port 2002 gives "TCP
        // Display V3.1 - h:2002".
        displayFrame.setTitle(versionString + " - " + hostName + (tcpPort != 2001 ? ":" + tcpPort : ""));
      } else {
        displayFrame.setTitle(versionString);
      }
      displayFrame.requestFocus();
      displayFrame.add(displayPanel);
      displayFrame.pack();
      displayFrame.setVisible(true);
      // Records the current holder so createDisplayPanel and run can later remove the panel from
      // it.
      container = displayFrame;
      if (inAnApplet) {
        // In an applet, a label fills the now empty applet area while the panel lives in the
        // frame.
        getContentPane().add(appletLabel, BorderLayout.CENTER);
        getContentPane().validate();
      }
    } else {
      getContentPane().remove(appletLabel);
      getContentPane().add(displayPanel, BorderLayout.CENTER);
      getContentPane().validate();
      container = getContentPane();
    }
    displayPanel.requestFocusInWindow();

    // A new panel starts with default menu state, so it is set again here; connected is checked
    // last so it wins.
    if (connecting) displayPanel.enableConnect(false, false);
    if (connected) displayPanel.enableConnect(false, true);
    
    displayPanel.refresh(0, 0, DisplayWidth, DisplayHeight);
    repaint();
  }

  public void start() {
  }

  void askForHost() {
    ConnectDialog dialog;
    connecting = true;
    displayPanel.enableConnect(false, false);
    if (inSeparateFrame) {
      // Passing displayFrame as owner ties the dialog to the detached window; both variants share
      // the same close logic.
      dialog = new ConnectDialog(displayFrame, this, hostName, tcpPort) {
        public void close() {
          // On a valid choice the host and port are stored before the thread starts, since run
          // reads them; on cancel the connect option comes back.
          if (valid) {
            hostName = host;
            tcpPort = port;
            socketThread = new Thread(TcpDisplay.this);
            socketThread.start();
          } else {
            connecting = false;
            displayPanel.enableConnect(true, false);
          }
        }
      };
    } else {
      dialog = new ConnectDialog(this, hostName, tcpPort) {
        public void close() {
          if (valid) {
            hostName = host;
            tcpPort = port;
            socketThread = new Thread(TcpDisplay.this);
            socketThread.start();
          } else {
            connecting = false;
            displayPanel.enableConnect(true, false);
          }
        }
      };
    }
    dialog.setTitle("Connection settings");
    if (inSeparateFrame) {
      dialog.setLocationRelativeTo(displayFrame);
    } else {
      dialog.setLocationByPlatform(true);
    }
    dialog.setVisible(true);
    if (!inAnApplet) dialog.setAlwaysOnTop(true);
  }

  public void stop() {
    Stopping = true;
    // Clearing socketThread makes the receive loop in run exit on its next check.
    socketThread = null;
    connection.disconnect();
  }

  public void run() {
    Thread me = Thread.currentThread();
    // Each connect or reconnect runs this on a new thread; the Swing calls below are made from it
    // directly.
    me.setPriority(Thread.MIN_PRIORITY);
    if (displayFrame != null) {
      displayFrame.setTitle(versionString + " - " + hostName + (tcpPort != 2001 ? ":" + tcpPort : ""));
    }
    displayPanel.setStatus("Connecting to server " + hostName + ":" + tcpPort + "...", true);
    repaint();

    boolean result = connection.connect(hostName, tcpPort);
  
    connecting = false;
    // Set after every attempt, successful or not, so the reconnect menu names the last host tried.
    displayPanel.setMenuReconnect(hostName);
  
    if (!result) {
      displayPanel.setStatus(connection.error, true);
      displayPanel.enableConnect(true, false);
      return;
    }
    // The product is computed as long so oversized displays are rejected before the int array is
    // allocated, e.g. 70000x70000 gives 4900000000, above Integer.MAX_VALUE.
    if (connection.displayWidth <= 0 || connection.displayHeight <= 0
        || (long)connection.displayWidth * connection.displayHeight > Integer.MAX_VALUE) {
      connection.disconnect();
      displayPanel.setStatus("Invalid display size " + connection.displayWidth + "x" + connection.displayHeight + " received.", true);
      displayPanel.enableConnect(true, false);
      return;
    }
    connected = true;
    // A display that does not match the applet area cannot be shown inline; from main appletWidth
    // is 0, so this always holds there.
    if (!inSeparateFrame && (connection.displayWidth != appletWidth || connection.displayHeight != appletHeight)) inSeparateFrame = true;
  
    if (connection.displayWidth != DisplayWidth || connection.displayHeight != DisplayHeight) {
      DisplayWidth = connection.displayWidth;
      DisplayHeight = connection.displayHeight;
      // A new panel means a new menu, so the reconnect entry is set again.
      createDisplayPanel();
      displayPanel.setMenuReconnect(hostName);
    }
    System.out.println("DisplayWidth=" + DisplayWidth + ", DisplayHeight=" + DisplayHeight);
    showDisplayPanel();
    displayPanel.setStatus("Waiting for data...", false);
    for (int i = 0; i < DisplayWidth * DisplayHeight; i++) pixel[i] = 0x000000;
    displayPanel.refresh(0, 0, DisplayWidth, DisplayHeight);
    if (inSeparateFrame) displayFrame.repaint();

    boolean waitForData = true;
    Rectangle rect = new Rectangle();
    System.gc();
  
    // Stops when receive returns false or when stop() or a newer connect has replaced
    // socketThread; each rectangle handed to receive is then passed to refresh.
    while (socketThread == me && connection.receive(rect)) {
      if (waitForData) {
        waitForData = false;
        displayPanel.setStatus(null, false);
      }
      displayPanel.refresh(rect.x, rect.y, rect.width, rect.height);
    }

    if (Stopping) {
      // Stopping means the applet is going away, so the panel, connection and buffer are released
      // rather than left showing the last picture.
      if (displayPanel != null && container != null) {
        container.remove(displayPanel);
        displayPanel = null;
      }
      connection = null;
      pixel = null;
      System.runFinalization();
      System.gc();
      System.out.println("Applet stopped.");
    } else {
      connection.disconnect();
      connectionClosed = true;
  
      // dim the last picture to half brightness
      for (int i = 0; i < DisplayWidth * DisplayHeight; i++) pixel[i] = (pixel[i] & 0xfefefe) >> 1;
      displayPanel.setStatus("Connection closed.", false);
      displayPanel.refresh(0, 0, DisplayWidth, DisplayHeight);
      displayPanel.enableConnect(true, false);
      if (inSeparateFrame) displayFrame.repaint();
    }
    connected = false;
  }

  public void keyTyped(KeyEvent e) {
    int key = e.getKeyChar();
    // Enter arrives as character 10 and is sent as 13.
    if (key == 10) key = 13;
    connection.sendKey(key);
  }

  public void keyPressed(KeyEvent e) {
    int keyCode = e.getKeyCode();
    char c = '\0';
    // Keys without a typed character are mapped to fixed codes; keys not listed leave c at 0 and
    // send nothing here.
    switch (keyCode) {
    case KeyEvent.VK_CLEAR:     c = 0xCD; break;
    case KeyEvent.VK_PAGE_UP:   c = 0xD1; break;
    case KeyEvent.VK_PAGE_DOWN: c = 0xCB; break;
    case KeyEvent.VK_END:       c = 0xC9; break;
    case KeyEvent.VK_HOME:      c = 0xCF; break;
    case KeyEvent.VK_LEFT:      c = 0xCC; break;
    case KeyEvent.VK_UP:        c = 0xD0; break;
    case KeyEvent.VK_RIGHT:     c = 0xCE; break;
    case KeyEvent.VK_DOWN:      c = 0xCA; break;
    case KeyEvent.VK_F1:        c = 0xB5; break;
    case KeyEvent.VK_F2:        c = 0xB6; break;
    case KeyEvent.VK_F3:        c = 0xB7; break;
    case KeyEvent.VK_F4:        c = 0xB8; break;
    case KeyEvent.VK_F5:        c = 0xB9; break;
    case KeyEvent.VK_F6:        c = 0xBA; break;
    case KeyEvent.VK_F7:        c = 0xBB; break;
    case KeyEvent.VK_F8:        c = 0xBC; break;
    case KeyEvent.VK_F9:        c = 0xBD; break;
    // F10 alone is consumed, marking the event as handled for later listeners and Swing's own
    // processing.
    case KeyEvent.VK_F10:       c = 0xBE; e.consume(); break;
    case KeyEvent.VK_F11:       c = 0xBF; break;
    case KeyEvent.VK_F12:       c = 0xC0; break;
    }
    if (c != '\0') connection.sendKey(c);
  }

  public void keyReleased(KeyEvent e) {
  }
  
  Timer timer = null;
  /**
   * Panel-relative position of the last left press, reused by MouseTask.
   */
  int koordX;
  int koordY;
  // repeats the pressed coordinate while the mouse stays near it
  class MouseTask extends TimerTask {
    public void run() {
      Point koord = MouseInfo.getPointerInfo().getLocation();
      Point koord2 = displayPanel.getLocationOnScreen();
      int x,y;
      x = koord.x - koord2.x;
      y = koord.y - koord2.y;
      // Compares the pointer's panel-relative position with the press point by summed x and y
      // distance; pressed at (100,50), a pointer at (103,52) gives 3+2=5, above 4, so the task
      // cancels itself.
      if (Math.abs(x - koordX) + Math.abs(y - koordY) > 4) {
        cancel();
      } else {
        connection.sendKoord(koordX, koordY);
      }
    }
  }

  public void mousePressed(MouseEvent e) {
    if (SwingUtilities.isLeftMouseButton(e)) {
      koordX = e.getX();
      koordY = e.getY();
      connection.sendKoord(koordX, koordY);
      timer = new Timer();
      // The first repeat comes after 500 ms, then one every 100 ms while the task runs.
      timer.schedule(new MouseTask(), 500, 100);
   }
  }

  public void mouseReleased(MouseEvent e) {
    if (SwingUtilities.isLeftMouseButton(e)) {
      // Cancelling the Timer ends its background thread along with the repeating task.
      timer.cancel();
    }
  }
  
  public void mouseClicked(MouseEvent e) {
  }
  
  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void windowClosing(WindowEvent evt) {
    // Standalone, closing the window ends the program after disconnecting.
    if (!inAnApplet) {
      stop();
      System.exit(0);
    } else {
      // If the display fits the applet area, the panel moves back inline; otherwise it cannot, so
      // the connection is closed and the placeholder label says so.
      if (DisplayWidth == appletWidth && DisplayHeight == appletHeight) {
        inSeparateFrame = false;
        showDisplayPanel();
      } else {
        if (connection != null) connection.disconnect();
        appletLabel.setText("Connection closed.");
      }
    }
  }
  public void windowActivated(WindowEvent evt) { }
  public void windowDeactivated(WindowEvent evt) { }
  public void windowOpened(WindowEvent evt) { }
  public void windowClosed(WindowEvent evt) { }
  public void windowIconified(WindowEvent evt) { }
  public void windowDeiconified(WindowEvent evt) { }

}
