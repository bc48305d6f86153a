/*
 * Replaces the progress bar's own drawing with a circular one: it tints the batch with the actor
 * colour times parent alpha, paints the background, then sets the knob drawable's share from the
 * visual percent and paints it over the same bounds. The style must carry a RadialDrawable as its
 * knob, or the cast in draw fails.
 */
package com.common.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;

/**
 * A progress bar drawn as a circle: the background over its bounds and, on it, the knob as a
 * sector that starts at the top and sweeps clockwise over the value's share of the circle.
 */
public class RadialProgressBar extends ProgressBar {

    public RadialProgressBar(float min, float max, float stepSize, CircularProgressBarStyle style) {
        super(min, max, stepSize, false, style);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        CircularProgressBarStyle style = (CircularProgressBarStyle) getStyle();
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        style.background.draw(batch, getX(), getY(), getWidth(), getHeight());
        RadialDrawable knob = (RadialDrawable) style.knob;
        // The visual percent follows any animated value change, so the sector grows smoothly.
        knob.setShare(getVisualPercent());
        knob.draw(batch, getX(), getY(), getWidth(), getHeight());
    }

    /**
     * The circle is as wide as its background.
     */
    @Override
    public float getPrefWidth() {
        return getStyle().background.getMinWidth();
    }

    @Override
    public float getPrefHeight() {
        return getStyle().background.getMinHeight();
    }

    public static class CircularProgressBarStyle extends ProgressBarStyle {
    }
}
