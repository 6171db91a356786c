/*
 * Integer point scaled by Abroad.scaleFactor at construction and truncated toward zero.
 */
package ru.evlarix.evlarix.data;

public class Coords {

    public int x;
    public int y;

    Coords(int x, int y) {
        this.x = (int)(x * Abroad.scaleFactor);
        this.y = (int)(y * Abroad.scaleFactor);
    }
}
