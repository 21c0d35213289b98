package evol;

/**
 * Road lane anchor: a point with a depth.
 */
public final class Lane {
  public int posX, posY, depth;

  /**
   * Stores the three values as given, with no range check.
   */
  public Lane(int x, int y, int z) {
    posX = x;
    posY = y;
    depth = z;
  }
}
