/*
 * Combines the Bluetooth device picker with a live preview of the network game. The picker fills
 * the screen. The game runs in its own shrunken viewport, framed by a nine-patch table, and slides
 * in to peek from the right edge. A DeviceSelectedEvent, or a ListeningEvent while this screen is
 * shown, runs play. play centres the preview, grows it to full screen, disposes the picker, shows
 * the game screen and, for a selected device, connects to it. Each frame draws the picker, then
 * this screen's frame table, then the game on top, each under its own viewport.
 */
package com.syvolin.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Timer;
import com.common.BluetoothSingleton;
import com.common.ExpandViewportAction;
import com.common.MoveViewportAction;
import com.common.ScreenBase;
import com.common.StrictSizeViewport;
import com.common.TransitionAction;
import com.syvolin.TicTacToe;
import com.syvolin.events.DeviceSelectedEvent;
import com.syvolin.events.ListeningEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectAndPlayScreen extends ScreenBase {

	private ConnectScreen connectScreen;
	private GameScreen gameScreen;
	private Table table;
	/**
	 * Set by transitFrom and dropped by render once completed. While it runs, it wraps each frame
	 * with before and after.
	 */
	private TransitionAction transitionAction;

	public ConnectAndPlayScreen(TicTacToe game) {
		super(game, false);
	}

	@Subscribe
	public void onListening(ListeningEvent event) {
		// Only reacts while this is the shown screen. postRunnable defers play to the
		// application's render thread on its next loop.
		if (getGame().getScreen() == this) {
			Gdx.app.postRunnable(new Runnable() {
				public void run() {
					play(null);
				}
			});
		}
	}

	@Override
	public void render(float delta) {
		if (transitionAction != null) {
			if (transitionAction.isCompleted()) {
				transitionAction = null;
			} else {
				transitionAction.before();
				transitionAction.act(delta);
			}
		}
		// Each layer's viewport is applied just before that layer draws, so it lands in its own
		// screen area. The drawing order puts the preview above both the frame and the picker.
		connectScreen.getStage().getViewport().apply();
		connectScreen.render(delta);
		getViewport().apply();
		super.render(delta);
		gameScreen.getStage().getViewport().apply();
		gameScreen.render(delta);
		connectScreen.getStage().getViewport().apply();
		if (transitionAction != null && !transitionAction.isCompleted()) {
			transitionAction.after();
		}
	}

	@Override
	public void show() {
		super.show();
		// show may run again, and EventBus refuses to register the same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// margin is kept above and below the game preview, and peek is how much of it shows at the
		// right edge. previewWidth keeps the screen's aspect ratio: on a 1080x1920 screen with
		// margin=100, previewHeight=1720, ratio≈0.896 and previewWidth≈967.
		int margin = (int) (toPix(54) * getGame().getResources()
				.getScreenSizeRatio());
		int peek = (int) (toPix(114) * getGame().getResources()
				.getScreenSizeRatio());
		int previewX = Gdx.graphics.getWidth() - peek;
		int previewHeight = Gdx.graphics.getHeight() - margin * 2;
		float ratio = previewHeight * 1f / Gdx.graphics.getHeight();
		int previewWidth = (int) (Gdx.graphics.getWidth() * ratio);
		// Every setter except setScreenBounds only logs to stderr. setScreenBounds keeps the frame
		// table wrapped around the preview: with bounds x=1000 and width=967, the table starts at
		// 1000 minus toPix(30) and is 967 plus twice toPix(30) wide, with toPix(44) added above
		// and below. This makes the frame follow every move and expansion.
		StrictSizeViewport viewport = new StrictSizeViewport() {
			@Override
			public void setScreenX(int screenX) {
				super.setScreenX(screenX);
				System.err.println("1");
			}

			@Override
			public void setScreenY(int screenY) {
				super.setScreenY(screenY);
				System.err.println("2");
			}

			@Override
			public void setScreenWidth(int screenWidth) {
				super.setScreenWidth(screenWidth);
				System.err.println("3");
			}

			@Override
			public void setScreenHeight(int screenHeight) {
				super.setScreenHeight(screenHeight);
				System.err.println("4");
			}

			@Override
			public void setScreenPosition(int screenX, int screenY) {
				super.setScreenPosition(screenX, screenY);
				System.err.println("5");
			}

			@Override
			public void setScreenSize(int screenWidth, int screenHeight) {
				super.setScreenSize(screenWidth, screenHeight);
				System.err.println("6");
			}

			@Override
			public void setScreenBounds(int screenX, int screenY,
					int screenWidth, int screenHeight) {
				super.setScreenBounds(screenX, screenY, screenWidth,
						screenHeight);
				// table is only assigned further down in show, so any bounds set before then leave
				// the frame alone.
				if (table != null) {
					table.setX(screenX - toPix(30));
					table.setY(screenY - toPix(44));
					table.setWidth(toPix(30) + screenWidth + toPix(30));
					table.setHeight(toPix(44) + screenHeight + toPix(44));
				}
			}
		};
		// The viewport starts just off the right edge. After a 1 s delay it slides to previewX,
		// leaving peek pixels visible.
		viewport.setPosition(Gdx.graphics.getWidth(), margin);
		viewport.setSize(previewWidth, previewHeight);
		connectScreen = new ConnectScreen(getGame());
		gameScreen = new GameScreen(getGame(), viewport, GameScreen.NETWORK);
		gameScreen.show();
		connectScreen.show();
		// Added to the game stage, so it runs only as that stage acts. It keeps y and changes only
		// x.
		MoveViewportAction mva = new MoveViewportAction(viewport);
		mva.setFrom(viewport.getScreenX(), viewport.getScreenY());
		mva.setTo(previewX, viewport.getScreenY());
		mva.setDuration(0.5f);
		gameScreen.getStage().addAction(Actions.delay(1f, mva));
		// The nine-patch frame lives on this screen's stage, which render draws between the picker
		// and the preview.
		table = new Table();
		table.background(new NinePatchDrawable(new NinePatch(getGame()
				.getResources().getIconConnectBackground()
				.createPatch("bg_connect"))));
		Table connectTable = new Table();
		table.add(connectTable);
		getStage().addActor(table);
	}

	@Override
	public void dispose() {
		super.dispose();
		gameScreen.dispose();
		connectScreen.dispose();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onDeviceSelectedEvent(final DeviceSelectedEvent event) {
		// Unlike onListening, this calls play at once on the delivering thread, without checking
		// which screen is shown.
		play(event);
	}

	@Override
	public void transitFrom(float x, float y, Texture screenshot) {
		// Finishing the previous transition first leaves only one running. The new one lasts 0.5 s
		// and starts from the given point.
		if (transitionAction != null) {
			transitionAction.finish();
		}
		transitionAction = new TransitionAction((int) x, (int) y, 0.5f);
		Sprite sprite = new Sprite(screenshot);
		sprite.flip(false, true);
		transitionAction.setScreenshot(sprite);
		ShapeRenderer sr = new ShapeRenderer();
		disposable(sr);
		transitionAction.setShapeRenderer(sr);
		SpriteBatch sb = new SpriteBatch();
		disposable(sb);
		transitionAction.setBatch(sb);
	}

	private void play(final DeviceSelectedEvent event) {
		final StrictSizeViewport vp = (StrictSizeViewport) gameScreen
				.getViewport();
		// Both steps call gameScreen.resize on each update, so the game lays out for the
		// viewport's current size. With a 1080x1920 screen and a 967x1720 preview, the first step
		// moves it to ((1080-967)/2, (1920-1720)/2) = (56, 100), and the second grows it to
		// 1080x1920.
		MoveViewportAction mva = new MoveViewportAction(vp) {
			@Override
			protected void update(float percent) {
				super.update(percent);
				gameScreen.resize(vp.getScreenWidth(), vp.getScreenHeight());
			}
		};
		mva.setFrom(vp.getScreenX(), vp.getScreenY());
		mva.setTo((Gdx.graphics.getWidth() - vp.getScreenWidth()) / 2,
				(Gdx.graphics.getHeight() - vp.getScreenHeight()) / 2);
		mva.setDuration(0.5f);
		ExpandViewportAction eva = new ExpandViewportAction(vp) {
			@Override
			protected void update(float percent) {
				super.update(percent);
				gameScreen.resize(vp.getScreenWidth(), vp.getScreenHeight());
			}

			@Override
			protected void end() {
				// The hand-over runs as a Timer task instead of inside the action's end callback.
				// A null event, which comes from onListening, shows the game without connecting.
				Timer.post(new Timer.Task() {
					public void run() {
						connectScreen.dispose();
						EventBus.getDefault().unregister(
								ConnectAndPlayScreen.this);
						getGame().setShownScreen(gameScreen);
						if (event != null) {
							BluetoothSingleton.getInstance().bluetooth
									.connect(event.getAddress(), false);
						}
					}
				});
			}
		};
		eva.setFrom(vp.getScreenWidth(), vp.getScreenHeight());
		eva.setTo(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		eva.setDuration(0.5f);
		// SequenceAction makes the expansion start only after the centring finishes.
		gameScreen.getStage().addAction(new SequenceAction(mva, eva));
	}

}
