package com.obtalor.babymagicalvideomakerwithmusic.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view with one finger and scales it with two.
 */
public class CW_MultiTouchListener implements View.OnTouchListener {

    private float prevX, prevY, prevSpacing;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getX();
                prevY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                prevSpacing = spacing(view, event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on dragging from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                prevX = event.getX(stays);
                prevY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(view, event);
                    if (prevSpacing > 0) {
                        float scale = view.getScaleX() * spacing / prevSpacing;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    prevSpacing = spacing;
                } else {
                    // Touch points are in the view's own coordinates, which move and scale with
                    // it, so the finger's offset is mapped to the parent's before it is applied.
                    float[] delta = toParent(view, event.getX() - prevX, event.getY() - prevY);
                    view.setTranslationX(view.getTranslationX() + delta[0]);
                    view.setTranslationY(view.getTranslationY() + delta[1]);
                }
                break;
        }
        return true;
    }

    private float spacing(View view, MotionEvent event) {
        float[] v = toParent(view, event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        return (float) Math.hypot(v[0], v[1]);
    }

    private float[] toParent(View view, float dx, float dy) {
        float[] v = {dx, dy};
        view.getMatrix().mapVectors(v);
        return v;
    }
}
