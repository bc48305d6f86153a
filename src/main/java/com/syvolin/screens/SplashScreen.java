/*
 * Shows a white full-screen splash. The logo image sits centred in a white table whose height is
 * the viewport's screen height and which grows across the full width of the root table.
 */
package com.syvolin.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.common.ScreenBase;
import com.syvolin.Resources;
import com.syvolin.TicTacToe;

public class SplashScreen extends ScreenBase {

	public SplashScreen(TicTacToe game) {
		super(game);
	}

	@Override
	public void show() {
		super.show();

		Resources resources = getGame().getResources();

		Table table = table(image(resources.getIconSplashLogo0()));
		table.background(colorDrawable(Color.WHITE));

		Table root = rootTable(Color.WHITE);
		root.add(table).height(getViewport().getScreenHeight()).growX()
				.center();

		getStage().addActor(root);
	}

}
