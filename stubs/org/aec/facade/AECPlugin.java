// Stand-in for the AEC facade library (org.aec.facade), written for this sketch. It lays the
// facade's sides out in the sketch's frame, takes the colour of each window from the frame and sends
// them in one UDP datagram to the IP and Port read from data/config_user.ini. The facade and its
// Simulator and Control software are not part of it.
package org.aec.facade;

import java.awt.Color;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.EnumMap;
import java.util.Properties;

public class AECPlugin {
  // Windows of each side, in columns and rows.
  static final int COLUMNS = 14;
  static final int ROWS = 45;

  public int scale = 10;
  int frameWidth;
  int windows;
  Color activeColor = Color.WHITE;
  Color inActiveColor = Color.GRAY;
  EnumMap<Building.SIDE, Side> sides = new EnumMap<Building.SIDE, Side>(Building.SIDE.class);
  DatagramSocket socket;
  InetSocketAddress address;

  public void setFrameWidth(int frameWidth) {
    this.frameWidth = frameWidth;
  }

  // Lays the sides out side by side, one empty column apart, with window ids counting from 0
  // through all sides, and opens the socket.
  public void init() {
    windows = 0;
    for (Building.SIDE s : Building.SIDE.values()) {
      int[][] ids = new int[ROWS][COLUMNS];
      for (int row = 0; row < ROWS; row++) {
        for (int column = 0; column < COLUMNS; column++) {
          ids[row][column] = windows++;
        }
      }
      sides.put(s, new Side(this, s.ordinal() * (COLUMNS + 1) * 2, 0, ids));
    }
    try {
      socket = new DatagramSocket();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void loadConfig() {
    Properties config = new Properties();
    try (Reader in = new FileReader("data/config_user.ini")) {
      config.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    address = new InetSocketAddress(config.getProperty("IP").trim(), Integer.parseInt(config.getProperty("Port").trim()));
  }

  // Sends r, g, b of each window's centre in the frame, in id order.
  public void update(int[] pixels) {
    byte[] data = new byte[windows * 3];
    for (Side side : sides.values()) {
      side.lit = false;
      for (int row = 0; row < side.windowAddress.length; row++) {
        for (int column = 0; column < side.windowAddress[row].length; column++) {
          int id = side.windowAddress[row][column];
          int px = (side.x + column * side.getPixelWidth()) * scale + side.getPixelWidth() * scale / 2;
          int py = (side.y + row * side.getPixelHeight()) * scale + side.getPixelHeight() * scale / 2;
          int c = pixels[py * frameWidth + px];
          data[id * 3] = (byte) (c >> 16);
          data[id * 3 + 1] = (byte) (c >> 8);
          data[id * 3 + 2] = (byte) c;
          side.lit |= (c & 0xffffff) != 0;
        }
      }
    }
    try {
      socket.send(new DatagramPacket(data, data.length, address));
    } catch (IOException e) {
      System.err.println("AECPlugin: " + e.getMessage());
    }
  }

  public Side getSide(Building.SIDE side) {
    return sides.get(side);
  }

  public void setActiveColor(Color c) {
    activeColor = c;
  }

  public void setInActiveColor(Color c) {
    inActiveColor = c;
  }

  public void keyPressed(int key, int keyCode) {
    // The stand-in binds no keys of its own.
  }
}
