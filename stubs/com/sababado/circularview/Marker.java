package com.sababado.circularview;

/**
 * Stand-in for a marker of the circular menu: what the adapter sets, and where the view placed it.
 */
public class Marker {
    /**
     * These values are stored, but nothing here reads them.
     */
    private int src;
    private boolean fitToCircle;
    private int visibility;
    private float radius;
    private float x;
    private float y;

    void place(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setSrc(int src) {
        this.src = src;
    }

    public void setFitToCircle(boolean fitToCircle) {
        this.fitToCircle = fitToCircle;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
