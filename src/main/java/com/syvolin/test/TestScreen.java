package com.syvolin.test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.common.ScreenBase;
import com.syvolin.TicTacToe;

/**
 * Draws a yellow full-screen texture, then a green texture only inside a circle and a bar that are
 * written to the depth buffer as a mask.
 */
public class TestScreen extends ScreenBase {

    private SpriteBatch batch;
    private ShapeRenderer shapes;
    private Texture greenTexture;
    private Texture yellowTexture;

    public TestScreen(TicTacToe game) {
        super(game);
    }

    @Override
    public void show() {
        batch = new SpriteBatch();
        shapes = new ShapeRenderer();
        // Each show makes new ones; all are freed in dispose.
        disposable(batch);
        disposable(shapes);

        greenTexture = colorTexture(Color.FOREST);
        yellowTexture = colorTexture(Color.YELLOW);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.begin();
        batch.draw(yellowTexture, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.end();

        // Clear the depth buffer and set up depth testing
        Gdx.gl.glClearDepthf(1f);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        // With depth cleared to 1, GL_LESS lets the mask shapes write their depth.
        Gdx.gl.glDepthFunc(GL20.GL_LESS);

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(true);

        // Setup color mask to false and draw shape which should act as mask
        Gdx.gl.glColorMask(false, false, false, false);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(1, 0, 0, 0.5f);
        shapes.circle(450, 450, 450);
        shapes.rect(50, 50, 1000, 100);
        shapes.end();


        batch.begin();

        // Setup color mask to true and only render the elements which passes the depth test
        Gdx.gl.glColorMask(true, true, true, true);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        // GL_EQUAL passes only pixels whose depth matches what the shapes wrote, which clips the
        // green texture to the mask.
        Gdx.gl.glDepthFunc(GL20.GL_EQUAL);

        batch.draw(greenTexture, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.end();

        // Turned off so that later drawing is not depth-tested.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
