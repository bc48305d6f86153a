/*
 * Provides a viewport whose screen bounds and world size come only from a position and size set on
 * it, ignoring the window size the library passes in. The world size equals the pixel size, so one
 * world unit is one pixel. setPosition and setSize take effect only when one of the update methods
 * applies them.
 */
package com.common;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.viewport.Viewport;

public class StrictSizeViewport extends Viewport {

    private int x;
    private int y;
    private int width;
    private int height;

    public StrictSizeViewport() {
        this(new OrthographicCamera());
    }

    public StrictSizeViewport(Camera camera) {
        setCamera(camera);
    }

    @Override
    public void update(int screenWidth, int screenHeight, boolean centerCamera) {
        // The window width and height are ignored in favor of the stored bounds.
        update(centerCamera);
    }

    public void update() {
        update(false);
    }

    public void update(boolean centerCamera) {
        setScreenBounds(x, y, width, height);
        setWorldSize(width, height);
        apply(centerCamera);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
