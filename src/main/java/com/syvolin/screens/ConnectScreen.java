/*
 * Lists Bluetooth devices to play against and posts a DeviceSelectedEvent when a device row is
 * tapped. show builds the layout, registers for events and posts a RefreshEvent, which clears the
 * list and starts discovery. Discovery then drives the rows through EventBus. When discovery
 * starts, the rows are replaced by a pulsing Refreshing row and the Refresh button is dimmed. Each
 * found device is only stored. When discovery finishes, every stored device is redrawn, or a No
 * available devices row is shown, and the button style is restored. devicesFound is shared by
 * doDiscovery, the discovery handlers and refreshDevices.
 */
package com.syvolin.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.common.BluetoothSingleton;
import com.common.ScreenBase;
import com.common.util.L;
import com.syvolin.Resources;
import com.syvolin.TicTacToe;
import com.syvolin.events.DeviceDiscoveredEvent;
import com.syvolin.events.DeviceSelectedEvent;
import com.syvolin.events.DiscoveryFinishedEvent;
import com.syvolin.events.DiscoveryStartedEvent;
import com.syvolin.events.RefreshEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectScreen extends ScreenBase {

	/**
	 * Its style switches between buttonStyle and buttonStyleDisabled, and the click listener stays
	 * attached either way.
	 */
	private TextButton refreshButton;

	/**
	 * Holds one row per entry. Every state change calls reset before adding new rows.
	 */
	private Table devices;

	/**
	 * This field, and the styles and icons below it, are built by initializeStyles, which show
	 * runs before any of them is used.
	 */
	private ScrollPane.ScrollPaneStyle scrollPaneStyle;

	private TextButton.TextButtonStyle buttonStyleDisabled;

	private TextButton.TextButtonStyle buttonStyle;

	private Drawable deviceIcon;

	private Drawable infoIcon;

	private Drawable refreshingDevicesIcon;

	/**
	 * The paired devices and those found while discovery runs, drawn only when it finishes.
	 * Cleared on each refresh.
	 */
	private List<DeviceDiscoveredEvent> devicesFound = new ArrayList<DeviceDiscoveredEvent>();

	ConnectScreen(TicTacToe game) {
		super(game);
	}

	@Override
	public void show() {
		super.show();

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		initializeStyles();

		Resources resources = getGame().getResources();

		// ROOT
		Table root = rootTable(Color.valueOf("#00c0ff"));
		root.padLeft(toPix(38)).padTop(toPix(54)).padBottom(toPix(38));

		// ICON
		Texture iconImgMultiPlayer = resources.getIconImgMultiPlayer();
		root.add(image(iconImgMultiPlayer)).padLeft(toPix(10))
				.minHeight(iconImgMultiPlayer.getHeight()).top().left();
		root.row();

		// TITLE
		Label title = label("Multiplayer game", resources.getFonts().regular22,
				Color.WHITE);
		root.add(title).padTop(toPix(24)).padLeft(toPix(10)).top().left();
		root.row();

		// Choose player
		Label choosePlayer = label("Choose player", resources.getFonts().bold20,
				Color.WHITE);
		root.add(choosePlayer).padTop(toPix(38)).padLeft(toPix(10)).top().left();
		root.row();

		// devices
		devices = new Table();

		ScrollPane scrollPane = new ScrollPane(devices, scrollPaneStyle);
		// Rows are toPix(40) tall, so the pane shows at most seven before it scrolls.
		root.add(scrollPane).padTop(toPix(12)).maxHeight(toPix(40) * 7)
				.width(getStage().getWidth() - toPix(114)).top().left();
		root.row();

		// A growing empty cell that pushes the button row to the bottom.
		root.add(new Table()).growY();
		root.row();

		// buttons
		TextButton cancel = new TextButton("Cancel", buttonStyle);
		cancel.padLeft(toPix(10)).padRight(toPix(10));

		refreshButton = new TextButton("Refresh", buttonStyle);
		refreshButton.padLeft(toPix(10)).padRight(toPix(10));

		Table buttons = new Table();
		buttons.add(cancel).padTop(toPix(16)).padBottom(toPix(16)).left();
		buttons.add(refreshButton).padTop(toPix(16)).padBottom(toPix(16))
				.padLeft(toPix(16)).left();
		// A growing empty cell that keeps both buttons at the left.
		buttons.add(new Table()).growX();
		root.add(buttons).growX();

		cancel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
		        // Only clears the rows and restores the Refresh style. Nothing here tells
		        // Bluetooth to stop discovering.
		        stopDiscovery();
			}
		});

		refreshButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Posting instead of calling refreshDevices routes the click through onRefresh,
				// the same way as the first refresh posted at the end of show.
				EventBus.getDefault().post(new RefreshEvent());
			}
		});

		getStage().addActor(root);

		EventBus.getDefault().post(new RefreshEvent());
	}

	@Override
	public void dispose() {
		super.dispose();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onRefresh(RefreshEvent event) {
		refreshDevices();
	}

	@Subscribe
	public void onDiscoveryStarted(DiscoveryStartedEvent event) {
		refreshing();
	}

	@Subscribe
	public void onDeviceDiscovered(DeviceDiscoveredEvent event) {
		// Only stored here. Rows for found devices are drawn when discovery finishes.
		devicesFound.add(event);
	}

	@Subscribe
	public void onDiscoveryFinished(DiscoveryFinishedEvent event) {
		// stopDiscovery resets the rows first. This removes the Refreshing row and the
		// paired-device rows added by doDiscovery, which return here from devicesFound.
		stopDiscovery();
		for (DeviceDiscoveredEvent device : devicesFound) {
			addDevice(device.getDeviceName(), device.getAddress());
		}
		if (devicesFound.isEmpty()) {
			L.sysErr("NO DEVICE");
			noDevices();
		}
	}

	private void refreshDevices() {
		// Clearing both before discovery keeps results from an earlier search out of this one.
		devices.reset();
		devicesFound.clear();
		doDiscovery();
	}

	private void stopDiscovery() {
		devices.reset();
		enableButton(refreshButton);
	}

	private void refreshing() {
		devices.reset();

		Image refreshIcon = new Image(refreshingDevicesIcon);
		// A centred origin makes the scaling pulse grow from the icon's middle.
		refreshIcon.setAlign(Align.center);
		refreshIcon.setOrigin(Align.center);

		// Each cycle grows the icon to full size over 0.5 s while fading it out. It then snaps the
		// icon to scale 0 and fades it back in over another 0.5 s. The forever wrapper repeats
		// this while the image is on the stage.
		ParallelAction growAndFade = Actions.parallel(Actions.scaleTo(1, 1, 0.5f),
				Actions.alpha(0, 0.5f));
		ParallelAction shrinkAndShow = Actions.parallel(Actions.scaleTo(0, 0, 0f),
				Actions.alpha(1, 0.5f));
		SequenceAction pulse = new SequenceAction(growAndFade, shrinkAndShow);
		// Both actions act in the order they were added, so the first cycle grows from 0.3 instead
		// of from 1.
		refreshIcon.addAction(Actions.scaleTo(0.3f, 0.3f));
		refreshIcon.addAction(Actions.forever(pulse));

		addDeviceElement(refreshIcon, "Refreshing...");

		disableButton(refreshButton);
	}

	private void noDevices() {
		devices.reset();

		addDeviceElement(infoIcon, "No available devices");
	}

	/**
	 * Builds a real device row. The address makes addDeviceElement attach the click listener.
	 */
	private void addDevice(final String deviceName, final String deviceAddress) {
		addDeviceElement(deviceIcon, deviceName, deviceAddress);
	}

	/**
	 * Info rows pass a null address and therefore cannot be selected.
	 */
	private void addDeviceElement(Drawable icon, String text) {
		addDeviceElement(new Image(icon), text, null);
	}

	private void addDeviceElement(Drawable icon, String text, String address) {
		addDeviceElement(new Image(icon), text, address);
	}

	private void addDeviceElement(Image iconImage, String text) {
		addDeviceElement(iconImage, text, null);
	}

	private void addDeviceElement(Image iconImage, final String text,
			final String address) {

		// Starting a new row before each entry puts every entry on its own line.
		devices.row();

		final Table container = new Table();

		Table iconTable = new Table();
		iconTable.add(iconImage).width(toPix(20)).height(toPix(20)).grow()
				.center();
		container.add(iconTable).height(toPix(40)).padLeft(toPix(7))
				.padRight(toPix(10)).center().left();

		Label label = label(text, getGame().getResources().getFonts().regular14,
				Color.WHITE);
		label.setAlignment(Align.left);
		container.add(label).height(toPix(40)).growX().center().left();

		// only real devices are selectable
		if (address != null) {
			container.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					EventBus.getDefault().post(
							new DeviceSelectedEvent(text, address));
				}

				@Override
				public boolean touchDown(InputEvent event, float x, float y,
						int pointer, int button) {
					// The highlight only shows when ClickListener accepts the press. touchUp
					// clears it whether or not the tap counted as a click.
					if (super.touchDown(event, x, y, pointer, button)) {
						// Lays 16% black over the row while it is pressed.
						container.background(colorDrawable(new Color(0, 0, 0,
								0.16f)));
						return true;
					}
					return false;
				}

				@Override
				public void touchUp(InputEvent event, float x, float y,
						int pointer, int button) {
					super.touchUp(event, x, y, pointer, button);
					container.background((Drawable) null);
				}

			});
		}

		devices.add(container).growX().top().left();
	}

	private void initializeStyles() {
		Resources resources = getGame().getResources();

		scrollPaneStyle = new ScrollPane.ScrollPaneStyle();
		scrollPaneStyle.vScrollKnob = textureDrawable(colorTexture(toPix(10),
				toPix(50), Color.valueOf("#CCF2FF")));

		buttonStyle = new TextButton.TextButtonStyle();
		buttonStyle.font = resources.getFonts().regular20;
		buttonStyle.fontColor = Color.WHITE;

		buttonStyleDisabled = new TextButton.TextButtonStyle();
		// cpy keeps the shared Color.WHITE constant from getting half alpha.
		Color fontColor = Color.WHITE.cpy();
		fontColor.a = 0.5f;
		buttonStyleDisabled.font = resources.getFonts().regular20;
		buttonStyleDisabled.fontColor = fontColor;

		deviceIcon = textureDrawable(resources.getIconConnectPhone());
		refreshingDevicesIcon = textureDrawable(resources
				.getIconRefreshDevices());
		infoIcon = textureDrawable(resources.getIconNoDevice());
	}

	private void enableButton(Button button) {
		button.setStyle(buttonStyle);
	}

	private void disableButton(Button button) {
		button.setStyle(buttonStyleDisabled);
	}

    private void doDiscovery() {
        // There are three outcomes. When bluetooth.available() is false, an info row is added.
        // When the adapter is off, it is asked to enable and no discovery starts. Otherwise this
        // device is made discoverable, paired devices are listed and stored, and discovery starts.
        if ( !BluetoothSingleton.getInstance().bluetooth.available() ) {
        	addDeviceElement(infoIcon, "Bluetooth not enabled");
        } else if (!BluetoothSingleton.getInstance().bluetooth.enabled()) {
            BluetoothSingleton.getInstance().bluetooth.enable();
        } else {
            BluetoothSingleton.getInstance().bluetooth.discoverable();
            
            // Get a set of currently paired devices
            Map<String, String> pairedDevices = BluetoothSingleton.getInstance().bluetooth.getBondedDevices();
            
            // Each map entry is used as a name (key) and an address (value).
            for ( Map.Entry<String, String> entry : pairedDevices.entrySet() ) {
            	L.sysErr("BONDED", entry.getKey(), entry.getValue());
            	addDevice(entry.getKey(), entry.getValue());
            	// Kept for the list drawn when discovery finishes, which resets the rows.
            	devicesFound.add(new DeviceDiscoveredEvent(entry.getKey(), entry.getValue()));
            }
            
            BluetoothSingleton.getInstance().bluetooth.discover();
        }
    }

}
