/*
 * Hosts the libGDX TicTacToe game on Android and ties its Bluetooth layer to the activity
 * lifecycle. onCreate builds the game with a density-based asset prefix and a size unit, then
 * creates BluetoothAndroid and stores it in BluetoothSingleton. onResume restarts Bluetooth, and
 * onDestroy tears it down. Results of the enable request and the location permission request go
 * back into the game, with game-side work posted to the libGDX thread.
 */
package com.syvolin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.common.BluetoothSingleton;
import com.common.util.L;
import com.syvolin.bluetooth.BluetoothAndroid;
import com.syvolin.events.RefreshEvent;
import com.syvolin.screens.StartScreen;
import com.syvolin.util.WindowUtils;

import org.greenrobot.eventbus.EventBus;

public class AndroidLauncher extends AndroidApplication {

	public static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 100;

	private BluetoothAndroid bluetoothAndroid;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.setActivityAlive(true);
		// The prefix gets a trailing slash because Resources joins it directly between folder and
		// file name.
		initialize(new TicTacToe(WindowUtils.getDensityBucket(getResources()) + "/", getResources().getDimensionPixelSize(R.dimen.sizeUnit)));
		Gdx.input.setCatchBackKey(false);

		bluetoothAndroid = new BluetoothAndroid(this);
		bluetoothAndroid.create();
		BluetoothSingleton.getInstance().bluetooth = bluetoothAndroid;

		new AnalyticsManager(this).track();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainApplication.setActivityVisible(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MainApplication.setActivityVisible(true);

		// Bluetooth is started only when it is present and switched on, so resuming with it off
		// does nothing here.
		if (bluetoothAndroid != null && bluetoothAndroid.available() && bluetoothAndroid.enabled()) {
			bluetoothAndroid.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only the enable request is handled. Results for any other code are ignored.
			case BluetoothAndroid.REQUEST_ENABLE_BT:
				if (resultCode == RESULT_OK) {
					// Posted so the RefreshEvent is handled on the libGDX render thread, not the
					// Android UI thread.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							L.sysErr("RESULT_OK");
							EventBus.getDefault().post(new RefreshEvent());
						}
					});
				} else {
					L.sysErr("RESULT_NOK");
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							// Any result other than OK, including a cancel, returns to
							// StartScreen; the cast holds because initialize was given a
							// TicTacToe.
							TicTacToe game = (TicTacToe) getApplicationListener();
							game.setScreen(new StartScreen(game));
						}
					});
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_COARSE_LOCATION_PERMISSIONS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 1
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Discovery continues only when there is exactly one result and it is granted;
					// otherwise a toast is shown instead.
					bluetoothAndroid.continueDoDiscovery();

				} else {

					Toast.makeText(this, "Cannot get permission", Toast.LENGTH_LONG).show();

				}
				return;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainApplication.setActivityAlive(false);
		bluetoothAndroid.destroy();
	}
}
