package com.alvivo.android.guacamensajero.Ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;

/**
 * Wraps the map of the position dialog and keeps the map with the space left below it.
 */
public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap map;
    private int bottomOffsetPixels;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }
}
