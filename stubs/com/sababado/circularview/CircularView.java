package com.sababado.circularview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the circular menu library, which no registry here serves. The adapter's markers sit
 * evenly on a ring round the centre circle, the first at the top, going clockwise. A tap inside the
 * centre circle calls onClick; a tap elsewhere calls onMarkerClick with the nearest marker, visible
 * or not. Markers are not drawn.
 */
public class CircularView extends View {
    private final List<Marker> markers = new ArrayList<>();
    private OnClickListener listener;

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(SimpleCircularViewAdapter adapter) {
        markers.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            Marker marker = new Marker();
            adapter.setupMarker(i, marker);
            markers.add(marker);
        }
        placeMarkers();
    }

    public void setOnCircularViewObjectClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /** The marker at that position, placed once the view has its size. */
    public Marker getMarker(int position) {
        return markers.get(position);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeMarkers();
    }

    private void placeMarkers() {
        float ring = Math.min(getWidth(), getHeight()) * 3 / 8f;
        for (int i = 0; i < markers.size(); i++) {
            double angle = 2 * Math.PI * i / markers.size();
            markers.get(i).place(getWidth() / 2f + (float) (ring * Math.sin(angle)),
                    getHeight() / 2f - (float) (ring * Math.cos(angle)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || listener == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        if (Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) <= Math.min(getWidth(), getHeight()) / 4f) {
            listener.onClick(this);
            return true;
        }
        int nearest = -1;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < markers.size(); i++) {
            double distance = Math.hypot(x - markers.get(i).getX(), y - markers.get(i).getY());
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        if (nearest >= 0) {
            listener.onMarkerClick(this, markers.get(nearest), nearest);
        }
        return true;
    }

    public interface OnClickListener {
        void onClick(CircularView circularView);

        void onMarkerClick(CircularView circularView, Marker marker, int position);
    }
}
