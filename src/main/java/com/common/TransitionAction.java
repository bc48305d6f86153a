/*
 * Draws a circular reveal: each step draws a screenshot over the whole screen, then writes a
 * circle centered on the transit point into the depth buffer. The circle's radius grows from 0 to
 * the screen diagonal; an 800 by 600 window gives 500 at half time and 1000 at the end. The
 * screenshot, shape renderer and batch must be set before the first act, because update uses all
 * three. Each frame the caller runs before, act, its own drawing, then after.
 */
package com.common;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public class TransitionAction extends TemporalAction {

    private int transitX;
    private int transitY;
    private Sprite backgroundSprite;
    private ShapeRenderer shapeRenderer;
    private Batch batch;
    /**
     * Records whether depth testing was on when the action began, so end can restore that state.
     */
    private boolean glDepthTest;
    private boolean completed;

    public TransitionAction(int transitX, int transitY, float duration) {
        super(duration);
        this.transitX = transitX;
        this.transitY = transitY;
    }

    public void before() {}
    public void after() {
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }
    public boolean isCompleted() {
        return completed;
    }

    @Override
    protected void begin() {
        completed = false;
        // begin runs on the first act, before the first update.
        glDepthTest = Gdx.gl.glIsEnabled(GL20.GL_DEPTH_TEST);
    }

    @Override
    protected void end() {
        completed = true;
        // Depth testing is turned off only if it was off at the start.
        if (!glDepthTest) Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    @Override
    protected void update(float percent) {
        int transitRadius = (int) (Math.sqrt(Math.pow(Gdx.graphics.getWidth(), 2) + Math.pow(Gdx.graphics.getHeight(), 2)) * percent);
        // The screenshot is drawn onto a fully cleared color buffer.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        draw();

        // The depth buffer is cleared to 1 and the test is set to LESS, so the circle's fragments
        // pass and write their depth.
        Gdx.gl.glClearDepthf(1f);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(true);
        // Color writes are masked off, so the circle changes only depth and the screenshot stays
        // visible.
        Gdx.gl.glColorMask(false, false, false, false);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.CLEAR);
        shapeRenderer.circle(transitX, transitY, transitRadius);
        shapeRenderer.end();

        Gdx.gl.glColorMask(true, true, true, true);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        // The EQUAL depth test lets later drawing pass only where its depth matches the circle's,
        // which limits it to the circle.
        Gdx.gl.glDepthFunc(GL20.GL_EQUAL);
    }

    private void draw() {
        batch.begin();
        batch.draw(backgroundSprite, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.end();
    }

    public void setScreenshot(Sprite backgroundSprite) {
        this.backgroundSprite = backgroundSprite;
    }
    public void setShapeRenderer(ShapeRenderer shapeRenderer) {
        this.shapeRenderer = shapeRenderer;
    }
    public void setBatch(Batch batch) {
        this.batch = batch;
    }

}
