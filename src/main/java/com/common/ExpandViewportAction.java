/*
 * Animates a StrictSizeViewport from one size to another while sliding its screen position toward
 * the origin, as a scene2d temporal action.
 */
package com.common;

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public class ExpandViewportAction extends TemporalAction {

    private int wFrom;
    private int hFrom;

    private int wTo;
    private int hTo;
    private int x;
    private int y;

    private StrictSizeViewport viewport;

    public ExpandViewportAction(StrictSizeViewport viewport) {
        this.viewport = viewport;
    }

    public void setFrom(int wFrom, int hFrom) {
        this.wFrom = wFrom;
        this.hFrom = hFrom;
        // Integer.MAX_VALUE marks the start position as unknown, so the next update reads it from
        // the viewport.
        x = Integer.MAX_VALUE;
        y = Integer.MAX_VALUE;
    }

    public void setTo(int wTo, int hTo) {
        this.wTo = wTo;
        this.hTo = hTo;
        x = Integer.MAX_VALUE;
        y = Integer.MAX_VALUE;
    }

    @Override
    protected void update(float percent) {
        int w = wFrom + (int) ((wTo - wFrom) * percent);
        int h = hFrom + (int) ((hTo - hFrom) * percent);
        viewport.setSize(w, h);
        // The start position is captured once per setFrom or setTo, on the first update after it.
        if (x == Integer.MAX_VALUE) x = viewport.getScreenX();
        if (y == Integer.MAX_VALUE) y = viewport.getScreenY();
        // The position moves linearly to 0: a start x of 100 gives 50 at percent 0.5 and 0 at the
        // end.
        viewport.setPosition(x - (int) (x * percent), y - (int) (y * percent));
        viewport.update(true);
    }

}
