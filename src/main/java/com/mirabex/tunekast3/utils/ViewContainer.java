/*
 * Finds views by id under one root and applies listeners, visibility and text to them.
 * setVisibility and setText do nothing for an id not found under the root, while the listener
 * setters need the view to exist.
 */
package com.mirabex.tunekast3.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the views under one root.
 */
public class ViewContainer {

    private final View root;
    /**
     * Ids whose touch listener has already been set, kept for as long as this container lives.
     */
    private final Set<Integer> touchListenerIds = new HashSet<Integer>();

    public ViewContainer(View root) {
        this.root = root;
    }

    public View getView(int id) {
        return root.findViewById(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
    }

    /**
     * Sets the touch listener of a view only the first time it is asked for that id.
     */
    public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
        // Set.add returns false for an id already recorded, so later calls for that id are
        // ignored, even with a different listener.
        if (touchListenerIds.add(id)) {
            getView(id).setOnTouchListener(listener);
        }
    }

    public void setVisibility(int id, int visibility) {
        View view = getView(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setText(int id, String text) {
        // The view must be a TextView or a subclass of it, or the cast throws ClassCastException.
        TextView view = (TextView) getView(id);
        if (view != null) {
            view.setText(text);
        }
    }
}
