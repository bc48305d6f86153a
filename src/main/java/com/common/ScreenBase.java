/*
 * Serves as the base screen for the game: it owns a stage built on a chosen viewport and renders
 * it each frame. Before the stage is drawn, the background can be cleared to white and an optional
 * circular transition can run over a screenshot. Helper methods build textures, drawables, tables
 * and labels. Any texture, renderer or stage they create is added to a list that dispose releases
 * all at once. show must run before render, because show creates the stage.
 */
package com.common;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.syvolin.TicTacToe;

import java.util.ArrayList;
import java.util.List;

public class ScreenBase implements Screen {

	/**
	 * Set when a back press switches to a screen, and cleared once that screen renders.
	 */
	private static Screen lastBackPressed;
	/**
	 * Holds the class of the screen that rendered last, shared by all screens.
	 */
	private static Class lastRendered;

	private TicTacToe game;
	/**
	 * When true, render clears the frame to white before drawing.
	 */
	private boolean clear;
	private Viewport viewport;
	private Stage stage;
	private TransitionAction transitionAction;
	private List<Disposable> disposables = new ArrayList<Disposable>();
	
	public ScreenBase(TicTacToe game) {
		this(game, true);
	}

	/**
	 * A ScreenViewport is the default, so world units match screen pixels.
	 */
	public ScreenBase(TicTacToe game, boolean clear) {
		this(game, new ScreenViewport(), clear);
	}

	public ScreenBase(TicTacToe game, Viewport viewport, boolean clear) {
		this.game = game;
		this.viewport = viewport;
		this.clear = clear;
	}

	@Override
	public void render(float delta) {
		if (lastRendered != getClass()) lastRendered = getClass();
		if (lastBackPressed == this) lastBackPressed = null;

		// If the back key is handled, the frame is skipped entirely; nothing is cleared or drawn.
		if (Gdx.input.isKeyPressed(Input.Keys.BACK) && onBackPressed()) {
			return;
		}

		if (clear) {
            Gdx.gl.glClearColor(1, 1, 1, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		}

		// A finished transition is dropped before the stage draws. A running one first draws the
		// screenshot and sets up the depth buffer, so the stage draws on top of it.
		if (transitionAction != null) {
			if (transitionAction.isCompleted()) {
				transitionAction = null;
			} else {
				transitionAction.before();
				transitionAction.act(delta);
			}
		}

		stage.act(delta);
        stage.draw();

		// after runs only after the stage has drawn, which ends the depth-limited drawing the
		// transition set up.
		if (transitionAction != null && !transitionAction.isCompleted()) transitionAction.after();
	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void show() {
        // Every call to show builds a new stage and adds it to the disposal list. All of these
        // stages are released together in dispose.
        stage = new Stage(viewport);
		disposable(stage);
        Gdx.input.setInputProcessor(stage);
		// The back key is not caught, so the system still handles it as well.
		Gdx.input.setCatchBackKey(false);
		System.err.println("============================== SHOW " + this);
	}

	@Override
	public void pause() {
		System.err.println("============================== PAUSE " + this);
	}

	@Override
	public void resume() {
		System.err.println("============================== RESUME " + this);
	}

	@Override
	public void hide() {
		System.err.println("============================== HIDE " + this);
	}

	@Override
	public void dispose() {
		System.err.println("============================== DISPOSE " + this);
        // Releases everything passed to disposable, in the order they were added.
        for (Disposable disposable : disposables) {
			disposable.dispose();
		}
	}

	public TicTacToe getGame() {
		return game;
	}
	public Stage getStage() {
		return stage;
	}
	public Viewport getViewport() {
		return viewport;
	}

	public void transitFrom(float x, float y, Texture screenshot) {
		// Any running transition is finished first, so only one transition is active at a time.
		if (transitionAction != null) transitionAction.finish();
		transitionAction = new TransitionAction((int) x, (int) y, 0.5f);

		Sprite sprite = new Sprite(screenshot);
		// The sprite is flipped vertically because framebuffer rows copied into a texture come out
		// upside down when drawn.
		sprite.flip(false, true);
		transitionAction.setScreenshot(sprite);

		// The renderer and the batch belong to this screen and are released with it, not with the
		// transition.
		ShapeRenderer shapeRenderer = new ShapeRenderer();
		disposable(shapeRenderer);
		transitionAction.setShapeRenderer(shapeRenderer);

		SpriteBatch spriteBatch = new SpriteBatch();
		disposable(spriteBatch);
		transitionAction.setBatch(spriteBatch);
	}

	protected int toPix(int units) {
		return getGame().getResources().convertToPixels(units);
	}
	protected void setActorAlpha(Actor actor, float percent) {
		actor.getColor().a = percent;
	}
	protected Texture colorTexture(Color color) {
		return colorTexture(1, 1, color);
	}
	/**
	 * The pixmap is disposed as soon as the texture is created from it, and the texture stays
	 * registered until the screen is disposed.
	 */
	protected Texture colorTexture(int width, int height, Color color) {
		Pixmap pm = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		pm.setColor(color);
		pm.fill();
		Texture texture = new Texture(pm);
		pm.dispose();
		disposable(texture);
		return texture;
	}
	protected Drawable colorDrawable(Color color) {
		return new TextureRegionDrawable(new TextureRegion(colorTexture(color)));
	}
	protected Drawable textureDrawable(Texture texture) {
		// Setting linear filtering changes the texture for every user of it, not just this
		// drawable.
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		return new TextureRegionDrawable(new TextureRegion(texture));
	}
	protected Image image(Texture texture) {
		return new Image(textureDrawable(texture));
	}
	protected Stack stack(Actor... actors) {
		return new Stack(actors);
	}
	protected Table rootTable(Color color) {
		return rootTable(colorDrawable(color));
	}
	protected Table table(Actor actor) {
		return table(actor, false, true);
	}
	/**
	 * Wraps one actor in a one-cell table. The cell can be set to grow into the available space,
	 * or centered, or both.
	 */
	protected Table table(Actor actor, boolean grow, boolean center) {
		Table t = new Table();
		Cell cell = t.add(actor);
		if (grow) cell.grow();
		if (center) cell.center();
		return t;
	}
	private boolean onBackPressed() {
		// No back screen is defined, so the back key is never handled here.
		Screen screen = null;
		if (screen != null) {
			lastBackPressed = screen;
			((Game) Gdx.app.getApplicationListener()).setScreen(screen);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The circle is centered in a square texture of side 2 times radius: a radius of 10 gives a 20
	 * by 20 texture centered at 10, 10.
	 */
	protected Texture circle(int radius, Color color) {
		return circle(radius, radius, radius, color);
	}
	private Texture circle(int x, int y, int radius, Color color) {
		Pixmap pixmap = new Pixmap(radius * 2, radius * 2, Pixmap.Format.RGBA8888);
		pixmap.setColor(color);
		pixmap.drawCircle(x, y, radius);
		pixmap.fillCircle(x, y, radius);
		Texture texture = new Texture(pixmap);
		pixmap.dispose();
		disposable(texture);
		return texture;
	}

    /**
     * Copies the current framebuffer, starting at the bottom-left corner, into a new texture the
     * size of the window. It must be called after something has been drawn this frame.
     */
    protected Texture screenshot() {
        Texture texture = new Texture(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), Pixmap.Format.RGB888);
		Gdx.gl.glEnable(GL20.GL_TEXTURE_2D);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        texture.bind();
        Gdx.gl.glCopyTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGB, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0);
        Gdx.gl.glDisable(GL20.GL_TEXTURE_2D);
		disposable(texture);
        return texture;
    }

	/**
	 * The table fills its parent and centers its content over the given background.
	 */
	private Table rootTable(Drawable background) {
		Table table = new Table();
		table.background(background);
		table.setFillParent(true);
		table.center();
		return table;
	}

	protected Label label(String title, BitmapFont font, Color fontColor) {
		Label.LabelStyle style = new Label.LabelStyle();
		style.font = font;
		// A null color leaves the style's font color unset.
		if (fontColor != null) style.fontColor = fontColor;
		Label label = new Label(title, style);
		label.setAlignment(Align.center);
		return label;
	}
	protected void setLabelFontAlpha(Label label, float alpha) {
		// The style's color is changed in place, and setStyle is called again so the label uses
		// the changed color.
		label.getStyle().fontColor.a = alpha;
		label.setStyle(label.getStyle());
	}
	protected void invalidateParent(Cell cell) {
		// Only a parent that is a WidgetGroup is invalidated, so that it lays out again; a cell
		// with no actor is ignored.
		if (cell.getActor() != null) {
			Group group = cell.getActor().getParent();
			if (group instanceof WidgetGroup) ((WidgetGroup) group).invalidate();
		}
	}
	protected void disposable(Disposable disposable) {
        disposables.add(disposable);
	}

}
