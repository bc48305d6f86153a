/*
 * Slides a StrictSizeViewport's screen position linearly between two points over the action's
 * duration, without changing its size.
 */
package com.common;

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public class MoveViewportAction extends TemporalAction {

    private int xFrom;
    private int yFrom;

    private int xTo;
    private int yTo;

    private StrictSizeViewport viewport;

    public MoveViewportAction(StrictSizeViewport viewport) {
        this.viewport = viewport;
    }

    public void setFrom(int xFrom, int yFrom) {
        this.xFrom = xFrom;
        this.yFrom = yFrom;
    }

    public void setTo(int xTo, int yTo) {
        this.xTo = xTo;
        this.yTo = yTo;
    }

    @Override
    protected void update(float percent) {
        // At percent 0.5, moving x from 0 to 300 gives 150.
        int x = xFrom + (int) ((xTo - xFrom) * percent);
        int y = yFrom + (int) ((yTo - yFrom) * percent);
        viewport.setPosition(x, y);
        // The new position takes effect only when update applies the stored bounds.
        viewport.update(true);
    }

}
