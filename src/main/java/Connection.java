/*
 * Runs the client side of a socket link to a remote display. It reads the display size on connect,
 * sends key and coordinate events, and copies rectangles of screen data into a caller-supplied
 * pixel array. Every header number on the wire is a little-endian 32-bit field. Call connect
 * before anything else. After that, one thread can loop on receive while another sends events or
 * calls disconnect. The socket field, the closing flag and the receiveActive flag are what let
 * those threads coordinate.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.imageio.ImageIO;

public class Connection
{
	/**
	 * Volatile, so a receive or send running in another thread sees the null that disconnect or a
	 * failed connect stores here.
	 */
	volatile Socket  socket=null;
	OutputStream        outStream=null;
	InputStream         inStream=null;
	DataInputStream     dataInStream=null;
	DataOutputStream    dataOutStream=null;
  
  int     displayWidth;
  int     displayHeight;
  /**
   * Each buffer holds displayWidth*displayHeight bytes, one colour plane each, so it can take a
   * whole screen.
   */
  byte[]  rBuffer,gBuffer,bBuffer;
  
  /**
   * Holds the reason for the most recent failed connect.
   */
  String error=null;
  
  /**
   * The caller's packed-RGB frame, row-major with a row stride of displayWidth; receive writes
   * decoded rectangles into it.
   */
  int[] pixel;
  
  /**
   * True while receive copies a block's payload; disconnect waits on this before it closes the
   * socket.
   */
  volatile boolean receiveActive = false;
  volatile boolean closing = false;
  TcpDisplay tcpDisplay;
  
  /** Creates a new instance of Connection */
  public Connection(TcpDisplay tcpDisplay)
  {
  	this.tcpDisplay=tcpDisplay;
  }
  
  public void setPixelBuffer(int[] buffer)
  {
  	this.pixel=buffer;
  }
  
	public synchronized boolean connect(String host,int port) 
  {
//		connect with server 
		try {
			socket= new Socket();
			// The 3000 ms limit applies to opening the connection; the next line sets the same
			// limit on every later read.
			socket.connect(new InetSocketAddress(host,port), 3000);
			socket.setSoTimeout(3000);
  		outStream=socket.getOutputStream();
  		inStream=socket.getInputStream();
  		dataInStream=new DataInputStream(inStream);
  		if (dataInStream==null) System.out.println("dataInStream == null");
  		dataOutStream=new DataOutputStream(outStream);
  		if (dataOutStream==null) System.out.println("dataOutStream == null");
  		
      // Only the low 16 bits are read and the upper two bytes are skipped; for example, the bytes
      // 20 03 00 00 give 0x20+256*3 = 800.
      displayWidth=dataInStream.readUnsignedByte()+256*dataInStream.readUnsignedByte() ;
      dataInStream.skipBytes(2);
      displayHeight=dataInStream.readUnsignedByte()+256*dataInStream.readUnsignedByte() ;
      dataInStream.skipBytes(2);
  		// If width*height overflows int and goes negative, Math.max yields empty buffers instead
  		// of throwing.
  		rBuffer = new byte[Math.max(0,displayWidth*displayHeight)];
  		gBuffer = new byte[Math.max(0,displayWidth*displayHeight)];
  		bBuffer = new byte[Math.max(0,displayWidth*displayHeight)];
  		return true;
		} catch (UnknownHostException e) {
			error="Connection failed: unknown host.";
			try { socket.close(); } catch (IOException e2) { }
			socket=null;
		} catch (IOException e) {
			error="Connection failed.";
			try { socket.close(); } catch (IOException e2) { }
			socket=null;
		}
  	return false;
	}
  
	/**
	 * This method is not synchronized, so it can run while receive is blocked. It waits at most
	 * about one second (100 sleeps of 10 ms) for an active receive to finish, then closes the
	 * socket anyway.
	 */
	public void disconnect() 
  {
		if (closing || socket==null) return;
		closing=true;
  	try {
  		for (int i=0;i<100 && receiveActive;i++) Thread.sleep(10);
  		socket.close();
  		socket=null;
  		outStream=null;
  		inStream=null;
  		dataInStream=null;
  		dataOutStream=null;
  		rBuffer=null;
  		gBuffer=null;
  		bBuffer=null;
  	} catch (IOException e) {
  	} catch (InterruptedException e) {
  	}
  	closing=false;
  }
  
  public synchronized void sendKey(int key)
  {
    if (socket==null) return;
    ByteBuffer byteBuffer = ByteBuffer.allocate(12);
    IntBuffer intBuffer = byteBuffer.asIntBuffer();
    // The ints are written big-endian, so 0x1000000 goes out as the bytes 01 00 00 00, which is
    // little-endian 1; key<<24 likewise sends only the low byte of key, first.
    intBuffer.put(0x1000000);
    intBuffer.put(key<<24);
    intBuffer.put(0);
    try {
      outStream.write(byteBuffer.array());
    } catch (IOException e) {
    }
  }
  
  public synchronized void sendKoord(int x,int y)
  {
    if (socket==null) return;
  	ByteBuffer byteBuffer = ByteBuffer.allocate(12);
  	IntBuffer intBuffer = byteBuffer.asIntBuffer();
  	intBuffer.put(0x2000000);
  	// Byte-swaps x so it goes out little-endian; for x=0x0102 the result is 0x02010000, which is
  	// written as 02 01 00 00.
  	intBuffer.put((x >> 24) | (( x >> 8) & 0xff00) | ((x << 8) & 0xff0000) | (x << 24));
  	intBuffer.put((y >> 24) | (( y >> 8) & 0xff00) | ((y << 8) & 0xff0000) | (y << 24));
  	try {
  		outStream.write(byteBuffer.array());
  	} catch (IOException e) {
  	}
  }
  
  /**
   * Returns true either when a block was applied and rect now holds its bounds, or when a read
   * timed out before any header arrived; in that case rect is left unchanged. It returns false on
   * a bad block, a closed stream or an I/O error.
   */
  public boolean receive(java.awt.Rectangle rect)
  {
  	int x=-1,y,Width,Height,Command;
  	int i,j;
  	int size;
  	int offset;
  	int k;
  	int result = 0;
    // Taken before the check, so a disconnect from another thread that nulls the fields can't pull
    // them from under this receive; the closed socket ends its reads instead.
    DataInputStream dataInStream=this.dataInStream;
    InputStream inStream=this.inStream;
    byte[] rBuffer=this.rBuffer,gBuffer=this.gBuffer,bBuffer=this.bBuffer;
    
    if (closing || socket==null) return false;
    try { 
    	x=dataInStream.readUnsignedByte() + 256*dataInStream.readUnsignedByte();
    	dataInStream.skipBytes(2);
    	y=dataInStream.readUnsignedByte() + 256*dataInStream.readUnsignedByte();        
    	dataInStream.skipBytes(2);
    	Width=dataInStream.readUnsignedByte() + 256*dataInStream.readUnsignedByte();        
    	dataInStream.skipBytes(2);
    	Height=dataInStream.readUnsignedByte() + 256*dataInStream.readUnsignedByte();        
    	dataInStream.skipBytes(2);
    	Command=dataInStream.readUnsignedByte();
    	dataInStream.skipBytes(3);
      // Commands 2 and up carry a compressed image, whose byte count comes as an extra 32-bit
      // field; for commands 0 and 1 the size follows from the rectangle.
      if (Command>=2) {   //size of Data block
      	size=dataInStream.readUnsignedByte() |
      	  dataInStream.readUnsignedByte()<<8 |
      	  dataInStream.readUnsignedByte()<<16 |
      	  dataInStream.readUnsignedByte()<<24 ;
      } else {
      	size=Width*Height*(Command==0 ? 3 : 1);
      }
      // Rejects rectangles that would run past the display, the pixel array or rBuffer before any
      // payload is read.
      if (x+Width>displayWidth || y+Height>displayHeight ||
          (pixel!=null && (long)(y+Height)*displayWidth>pixel.length) ||
          (Command>=2 && (size<0 || size>rBuffer.length))) {
        System.out.println("Invalid data block received");
        return false;
      }
      receiveActive = true;
      if (Command==0) {
      	// Here x must be 0, because x+Width<=displayWidth. That lets each colour plane fill whole
      	// rows starting at y*displayWidth.
      	if (Width==displayWidth) {
        	offset = y*displayWidth;
      		// A read may return fewer bytes than asked. For example, with 1000 bytes wanted, a
      		// first read of 600 writes pixels 0 to 599, and the next read asks for the remaining
      		// 400.
      		for (i=0;i<Width*Height;i+=result) {
      			result=inStream.read(rBuffer,0,Width*Height-i);
      			if (result<0) break;
            for (k=0;k<result;k++) {
            	pixel[offset+i+k]=(rBuffer[k] & 0xff) <<16;
            }
      		}
      		if (result<0) return false;
      		for (i=0;i<Width*Height;i+=result) {
      			result=inStream.read(gBuffer,0,Width*Height-i);
      			if (result<0) break;
            for (k=0;k<result;k++) {
            	pixel[offset+i+k]|=(gBuffer[k] & 0xff) <<8;
            }
      		}
      		if (result<0) return false;
      		for (i=0;i<Width*Height;i+=result) {
      			result=inStream.read(bBuffer,0,Width*Height-i);
      			if (result<0) break;
            for (k=0;k<result;k++) {
            	pixel[offset+i+k]|=bBuffer[k] & 0xff;
            }
      		}
      		if (result<0) return false;
      	} else {
      		// For a partial-width rectangle each row starts at its own offset, so the planes are
      		// read one row at a time.
      		for (j=0;j<Height;j++) {
      			offset = x+(j+y)*displayWidth;
      			for (i=0;i<Width;i+=result) {
      				result=inStream.read(rBuffer,i,Width-i);
    					if (result<0) break;
              for (k=i;k<i+result;k++) {
              	pixel[offset+k]=(rBuffer[k] & 0xff) <<16;
              }
      			}  			
      			if (result<0) break;
      		}
      		if (result<0) return false;
      		for (j=0;j<Height;j++) {
      			offset = x+(j+y)*displayWidth;
      			for (i=0;i<Width;i+=result) {
      				result=inStream.read(gBuffer,i,Width-i);
    					if (result<0) break;
              for (k=i;k<i+result;k++) {
              	pixel[offset+k]|=(gBuffer[k] & 0xff) <<8;
              }
      			}  			
      			if (result<0) break;
      		}
      		if (result<0) return false;
      		for (j=0;j<Height;j++) {
      			offset = x+(j+y)*displayWidth;
      			for (i=0;i<Width;i+=result) {
      				result=inStream.read(bBuffer,i,Width-i);
    					if (result<0) break;
              for (k=i;k<i+result;k++) {
              	pixel[offset+k]|=bBuffer[k] & 0xff;
              }
      			}  			
      			if (result<0) break;
      		}
      		if (result<0) return false;
      	}
      } else if (Command==1) {
      	for (j=0;j<Height;j++) {
      		for (i=0;i<Width;i+=result) {
        		// Grey bytes land in rBuffer at the same index as their pixel, so the loop below
        		// can expand them in place.
        		result=inStream.read(rBuffer,x+(j+y)*displayWidth+i,Width-i);
      			if (result<0) break;
      		}
      		if (result<0) break;
      	}
      	if (result<0) return false;
      	for (j=0;j<Height;j++) {
        	offset = x+(j+y)*displayWidth;
        	for (i=0;i<Width;i++)
      	    pixel[offset+i]=((rBuffer[offset+i] & 0xff) <<16) |
      	  		 ((rBuffer[offset+i] & 0xff) <<8) |
      	  		 (rBuffer[offset+i] & 0xff);
      	}
      } else if (Command<6) {
      	// A short stream makes readFully throw EOFException, which the IOException handler turns
      	// into false.
      	dataInStream.readFully(rBuffer,0,size);
      	BufferedImage bufImage=ImageIO.read(new ByteArrayInputStream(rBuffer,0,size));
      	// A decoded image may be larger than the rectangle; only its top-left Width by Height area
      	// is used.
      	if (bufImage==null || bufImage.getWidth()<Width || bufImage.getHeight()<Height) {
      		System.out.println("Invalid image received");
      		return false;
      	}
      	// Odd commands (3 and 5) are grey images; even ones (2 and 4) are colour.
      	if ((Command&1)==1) {
      		int yb[];
      		// The index i+j*Width treats the raster as one sample per pixel.
      		yb=bufImage.getData().getPixels(0,0,Width,Height,(int[]) null);
      		for (j=0;j<Height;j++) {
        		offset = x+(j+y)*displayWidth;
        		for (i=0;i<Width;i++) {
        			int yy = yb[i+j*Width];
        			pixel[offset+i]=(yy<<16)|(yy<<8)|yy;
        		}
      		}
      	} else {
      		// Writes straight into the frame at the rectangle's corner, using displayWidth as the
      		// row stride.
      		bufImage.getRGB(0,0,Width,Height,pixel,x+y*displayWidth,displayWidth);
      	}
      } else {
        System.out.println("Unknown command received: "+Command);
        return false;
      }
      rect.x=x;
      rect.y=y;
      rect.width=Width;
      rect.height=Height;
      return true;
    } catch (SocketTimeoutException e) {
    	// x stays -1 until the first header field has been read, so a timeout here only means no
    	// block was waiting.
    	if (x<0)
        return true;
      else {
        System.out.println("Socket timeout");
        return false;
      }
    } catch (IOException e) {
      System.out.println("IOException");
      return false;
    } finally {
      receiveActive = false;
    }
  }
}
