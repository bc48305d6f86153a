/*
 * Fills a pie-shaped part of a texture region by writing five floats per vertex (x, y, packed
 * colour, u, v) into one reused array and handing that array to the batch as quads. setShare
 * clamps the fraction, draw turns it into a count of 5-degree slices, and edge maps a fraction of
 * a turn to both a point on the drawn bounds and the matching texture coordinate, so the picture
 * is cut rather than squeezed.
 */
package com.common.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;

/**
 * Draws the sector of its region that starts at the top and sweeps clockwise over the set share
 * of the circle, as a fan of triangles (each a quad with its last corner doubled).
 */
public class RadialDrawable extends BaseDrawable {

    private static final int SEGMENTS = 72;

    private TextureRegion region;
    private float share;
    /**
     * Room for every slice at once: 72 quads of four vertices, five floats each, so 1440 floats.
     * draw never writes past it because its slice count is at most 72.
     */
    private float[] vertices = new float[SEGMENTS * 20];

    public RadialDrawable(TextureRegion region) {
        this.region = region;
        setMinWidth(region.getRegionWidth());
        setMinHeight(region.getRegionHeight());
    }

    /**
     * @param share 0 draws nothing, 0.5 a half circle, 1 the whole circle.
     */
    public void setShare(float share) {
        // The clamp keeps draw's slice count in 0..72 so it never overruns vertices; for example
        // 1.3 becomes 1 and -0.2 becomes 0.
        this.share = Math.max(0f, Math.min(1f, share));
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // Rounds up so a partial last slice is still drawn: share 0.1 gives ceil(7.2) = 8 slices,
        // and the eighth ends at 0.1 rather than at 8/72.
        int segments = (int) Math.ceil(SEGMENTS * share);
        if (segments == 0) return;

        // The batch's current colour is stamped on every vertex, so callers tint the sector by
        // setting the batch colour before draw.
        float color = batch.getPackedColor();
        float cx = x + width / 2, cy = y + height / 2;
        float cu = (region.getU() + region.getU2()) / 2, cv = (region.getV() + region.getV2()) / 2;
        int n = 0;
        for (int i = 0; i < segments; i++) {
            float from = i * 1f / SEGMENTS, to = Math.min(share, (i + 1) * 1f / SEGMENTS);
            n = vertex(n, cx, cy, color, cu, cv);
            n = edge(n, from, cx, cy, width, height, color, cu, cv);
            n = edge(n, to, cx, cy, width, height, color, cu, cv);
            n = edge(n, to, cx, cy, width, height, color, cu, cv);
        }
        // n counts the floats written, 20 per slice, so only this frame's slices are sent even
        // though the array is longer.
        batch.draw(region.getTexture(), vertices, 0, n);
    }

    /**
     * The point on the region's inscribed circle at the given share, clockwise from the top;
     * texture v grows downwards.
     */
    private int edge(int n, float at, float cx, float cy, float width, float height, float color,
                     float cu, float cv) {
        // A share of zero is the top because sin gives x and cos gives y; a quarter turn (0.25)
        // gives sin 1, cos 0, the middle of the right edge.
        double angle = at * 2 * Math.PI;
        float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle);
        vertices[n] = cx + sin * width / 2;
        vertices[n + 1] = cy + cos * height / 2;
        vertices[n + 2] = color;
        vertices[n + 3] = cu + sin * (region.getU2() - region.getU()) / 2;
        // Subtracted so the top of the drawn circle samples the top of the region.
        vertices[n + 4] = cv - cos * (region.getV2() - region.getV()) / 2;
        return n + 5;
    }

    private int vertex(int n, float x, float y, float color, float u, float v) {
        vertices[n] = x;
        vertices[n + 1] = y;
        vertices[n + 2] = color;
        vertices[n + 3] = u;
        vertices[n + 4] = v;
        return n + 5;
    }
}
