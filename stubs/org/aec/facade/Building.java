// Stand-in for the AEC facade library (org.aec.facade), written for this sketch: the facade's sides.
package org.aec.facade;

public class Building {
  public enum SIDE { NORTH, EAST, SOUTH, WEST }
}
