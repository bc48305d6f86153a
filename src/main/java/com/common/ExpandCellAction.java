/*
 * Grows or shrinks a table cell's width and height over a set duration, as a scene2d temporal
 * action. Each frame the library calls update with the elapsed fraction, and the cell's explicit
 * size is set to a point between the start and target sizes.
 */
package com.common;

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;

public class ExpandCellAction extends TemporalAction {

    private int wFrom;
    private int hFrom;

    private int wTo;
    private int hTo;
    private int x;
    private int y;

    protected Cell cell;

    /**
     * By default the cell grows from 0 by 0 to its actor's size at construction time, cast down to
     * whole pixels.
     */
    public ExpandCellAction(Cell cell, float duration) {
        this.cell = cell;
        wFrom = 0;
        hFrom = 0;
        wTo = (int) cell.getActorWidth();
        hTo = (int) cell.getActorHeight();
        setDuration(duration);
    }

    public void setFrom(int wFrom, int hFrom) {
        this.wFrom = wFrom;
        this.hFrom = hFrom;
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
        // The size is interpolated linearly and truncated: from 0 to 200 at percent 0.5 gives 100.
        int w = wFrom + (int) ((wTo - wFrom) * percent);
        int h = hFrom + (int) ((hTo - hFrom) * percent);
        cell.width(w).height(h);
        // The table is invalidated because changing the cell's size alone does not make the table
        // lay out its children again.
        cell.getTable().invalidate();
    }

}
