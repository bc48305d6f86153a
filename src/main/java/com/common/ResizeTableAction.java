/*
 * Animates two stacked table cells so that the first shrinks and the second takes whatever screen
 * height is left.
 */
package com.common;

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.viewport.Viewport;

public class ResizeTableAction extends TemporalAction {

    private Viewport viewport;
    private Table table;
    private Cell cell1;
    private int height1;
    private Cell cell2;

    public ResizeTableAction(Viewport viewport, Table table) {
        this.viewport = viewport;
        this.table = table;
    }

    public void setCells(Cell cell1, int height1, Cell cell2) {
        this.cell1 = cell1;
        this.height1 = height1;
        this.cell2 = cell2;
    }

    @Override
    protected void update(float percent) {
        int h = viewport.getScreenHeight();
        // The first cell's height is height1 times (2 minus percent), so it shrinks from twice
        // height1 to height1: with height1 100 it goes from 200 to 150 to 100.
        float c1Height = height1 + (1.0f - percent) * height1;
        // The second cell gets the remainder of the viewport's screen height, so the two cells
        // always fill it together.
        float c2Height = h - c1Height;

        cell1.height(c1Height);
        cell2.height(c2Height);
        table.invalidate();

        resized(h, c1Height, c2Height);
    }

    /**
     * Does nothing here; subclasses can override it to react to each new pair of heights.
     */
    protected void resized(int screenHeight, float c1Height, float c2Height) { }

}
