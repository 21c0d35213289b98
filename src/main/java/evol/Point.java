/*
 * Holds a mutable integer position.
 */
package evol;

public final class Point {
  public int posX, posY;

  public Point(int x, int y) {
    posX = x;
    posY = y;
  }
}
