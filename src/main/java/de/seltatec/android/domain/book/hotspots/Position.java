/*
 * Holds a hotspot's rectangle as four ints, parsed once from a comma-separated string; x and y can
 * be changed afterwards, width and height cannot.
 */
package de.seltatec.android.domain.book.hotspots;

import java.io.Serializable;

/**
 * A rectangle in page coordinates, read from a "x,y,width,height" coordinate string (decimals are
 * rounded).
 */
public class Position implements Serializable {

    private int x;
    private int y;
    private int width;
    private int height;

    public Position(final String coords) {
        // Example: " 10.4, 20.5,100,50" gives x 10, y 21, width 100, height 50. Fewer than four
        // values throw ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException; values after the fourth are ignored.
        final String[] values = coords.split(",");
        this.x = Math.round(Float.parseFloat(values[0].trim()));
        this.y = Math.round(Float.parseFloat(values[1].trim()));
        this.width = Math.round(Float.parseFloat(values[2].trim()));
        this.height = Math.round(Float.parseFloat(values[3].trim()));
    }

    public int getX() {
        return x;
    }

    public void setX(final int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(final int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
