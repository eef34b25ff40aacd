// Stand-in for the AEC facade library (org.aec.facade), written for this sketch: one side of the
// facade, placed by AECPlugin.init() in units of AECPlugin.scale pixels.
package org.aec.facade;

import java.awt.Color;

public class Side {
  AECPlugin plugin;
  int x;
  int y;
  int[][] windowAddress;
  boolean lit;

  Side(AECPlugin plugin, int x, int y, int[][] windowAddress) {
    this.plugin = plugin;
    this.x = x;
    this.y = y;
    this.windowAddress = windowAddress;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  // One window is two units wide and one high.
  public int getPixelWidth() {
    return 2;
  }

  public int getPixelHeight() {
    return 1;
  }

  // [row][column]: the window's id, below 0 where there is no window.
  public int[][] getWindowAddress() {
    return windowAddress;
  }

  // The active colour while any window of this side is lit, the inactive one otherwise.
  public Color getColor() {
    return lit ? plugin.activeColor : plugin.inActiveColor;
  }
}
