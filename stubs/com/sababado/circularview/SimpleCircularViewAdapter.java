package com.sababado.circularview;

/**
 * Stand-in for the circular menu's adapter: how many markers, and how each is set up.
 */
public abstract class SimpleCircularViewAdapter {

    public abstract int getCount();

    public abstract void setupMarker(int position, Marker marker);
}
