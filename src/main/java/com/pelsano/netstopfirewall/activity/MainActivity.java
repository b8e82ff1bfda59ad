/*
 * Shows the firewall's on/off screen. Two buttons start and stop the VPN-based firewall through
 * VpnLauncher, and two dot animations show which state is current. The displayed state is re-read
 * from the "key_service_is_running" preference, which FirewallService writes, and a listener held
 * between onResume and onPause redraws the screen when that flag changes. After the first layout
 * pass, every element is resized by one factor taken from the container's height and the
 * background image's raw height. Only then is the container made visible.
 */
package com.pelsano.netstopfirewall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.pelsano.netstopfirewall.R;
import com.pelsano.netstopfirewall.settings.PrefsStore;
import com.pelsano.netstopfirewall.settings.VpnLauncher;
import com.pelsano.netstopfirewall.view.NetStopButton;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class MainActivity extends Activity {

	/**
	 * Assigned in onCreate after the click listeners are attached; those listeners only run on
	 * later clicks, so it is set by then.
	 */
	private PrefsStore prefs = null;
	/**
	 * Kept in a field so onPause unregisters the exact instance registered in onResume, and so the
	 * listener stays referenced while it is registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener serviceListener = null;

	private Vibrator vibrator = null;
	private View buttonsContainer = null;
	private NetStopButton activateButton = null;
	private NetStopButton deactivateButton = null;
	private View greenDotsView = null;
	private View redDotsView = null;
	private StartAppAd ad = new StartAppAd(this);

	private AnimationDrawable greenDotsAnimation = null;
	private AnimationDrawable redDotsAnimation = null;

	/**
	 * The ad SDK gets the back press only while the firewall is off; normal back handling follows
	 * in both cases.
	 */
	@Override
	public void onBackPressed() {
		if (!prefs.isServiceRunning())
			ad.onBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);

		setContentView(R.layout.activity_main);
		buttonsContainer = findViewById(R.id.buttons_container);
		activateButton = findViewById(R.id.activate_button);
		// Acts only when the service is not running. The buttons switch at once, before
		// VpnPrepareActivity or the service confirms. If permission is refused, this activity's
		// onResume re-reads the flag after VpnPrepareActivity finishes and puts the buttons back.
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!prefs.isServiceRunning()) {
					vibrate();
					VpnLauncher.openVpnPrepare(MainActivity.this);
					activateButton.setActive(true);
					deactivateButton.setActive(false);
				}
			}
		});
		deactivateButton = findViewById(R.id.deactivate_button);
		// Acts only while the service is running. The disconnect extra makes FirewallService stop
		// itself, and its onDestroy clears the running flag, which the listener then reports.
		deactivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.isServiceRunning()) {
					vibrate();
					VpnLauncher.stopVpn(MainActivity.this);
					activateButton.setActive(false);
					deactivateButton.setActive(true);
				}
			}
		});
		greenDotsView = findViewById(R.id.green_dots_view);
		// Both dot views need an animation-list background in the layout, or these casts throw
		// ClassCastException.
		greenDotsAnimation = (AnimationDrawable) greenDotsView.getBackground();
		redDotsView = findViewById(R.id.red_dots_view);
		redDotsAnimation = (AnimationDrawable) redDotsView.getBackground();

		prefs = new PrefsStore(this);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// scale layout after it's dimensions are available
		final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		// View heights are zero until the first layout pass, so scaling waits for this callback.
		// The listener removes itself first, so scaling runs once and not again on the layout pass
		// that its own new layout params trigger.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				final ViewTreeObserver observer = contentView.getViewTreeObserver();
				// removeOnGlobalLayoutListener exists from API 16; older systems only have the
				// deprecated removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					observer.removeOnGlobalLayoutListener(this);
				} else {
					observer.removeGlobalOnLayoutListener(this);
				}
				scaleLayout();
			}
		});

	}

	/**
	 * Gives a 100 ms buzz on a state-changing click, and is skipped when no vibrator service was
	 * returned.
	 */
	private void vibrate() {
		if (vibrator != null) {
			vibrator.vibrate(100);
		}
	}

	/**
	 * Scale the main Layout.
	 */
	private void scaleLayout() {

		// For example, a container laid out 960 px tall and a bgr_txt 640 px tall give newScale
		// 1.5. Every image size and margin below gets this factor, which keeps the background's
		// designed proportions.
		int height = getDrawableBounds(R.drawable.bgr_txt).outHeight;
		float newScale = (float) buttonsContainer.getHeight() / height;

		scaleBackground(newScale);
		scaleActivateButton(newScale);
		scaleDeactivateButton(newScale);
		scaleGreenDots(newScale);
		scaleRedDots(newScale);

		// Made visible only after every size and margin has been set.
		buttonsContainer.setVisibility(View.VISIBLE);

	}

	/**
	 * inJustDecodeBounds reads only the image header, filling outWidth and outHeight without
	 * allocating a bitmap. inScaled false turns off density scaling, so the sizes are the image's
	 * own pixels, the unit the scale factor is applied to.
	 */
	private BitmapFactory.Options getDrawableBounds(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		BitmapFactory.decodeResource(getResources(), resId, options);
		return options;
	}

	private void scaleBackground(float newScale) {
		// get drawables bounds without scaling
		BitmapFactory.Options options = getDrawableBounds(R.drawable.bgr_txt);
		// update buttons container layout params
		int width = Math.round(options.outWidth * newScale);
		// For example, a 400x640 image at scale 1.5 becomes 600x960. The height matches the
		// container's measured height up to rounding, and the width follows the image's aspect
		// ratio.
		int height = Math.round(options.outHeight * newScale);
		RelativeLayout.LayoutParams buttonsContainerParams = (RelativeLayout.LayoutParams) buttonsContainer
				.getLayoutParams();
		buttonsContainerParams.width = width;
		buttonsContainerParams.height = height;
		buttonsContainer.setLayoutParams(buttonsContainerParams);
	}

	private void scaleActivateButton(float newScale) {
		// get drawables bounds without scaling
		BitmapFactory.Options options = getDrawableBounds(R.drawable.btn_on);
		// update activate button layout params
		int width = Math.round(options.outWidth * newScale);
		int height = Math.round(options.outHeight * newScale);
		RelativeLayout.LayoutParams activateButtonLayoutParams = (RelativeLayout.LayoutParams) activateButton
				.getLayoutParams();
		activateButtonLayoutParams.width = width;
		activateButtonLayoutParams.height = height;
		// set the margins
		Resources resources = getResources();
		// The margin integers are in unscaled image pixels and get the same factor; 40 at scale
		// 1.5 becomes 60. This button is offset from the top and left.
		int marginTop = Math.round(resources.getInteger(R.integer.unblock_btn_margin_top) * newScale);
		int marginLeft = Math.round(resources.getInteger(R.integer.unblock_btn_margin_left) * newScale);
		activateButtonLayoutParams.setMargins(marginLeft, marginTop, 0, 0);
		activateButton.setLayoutParams(activateButtonLayoutParams);
	}

	private void scaleDeactivateButton(float newScale) {
		// get drawables bounds without scaling
		BitmapFactory.Options options = getDrawableBounds(R.drawable.btn_off);
		// update deactivate button layout params
		int width = Math.round(options.outWidth * newScale);
		int height = Math.round(options.outHeight * newScale);
		RelativeLayout.LayoutParams deactivateButtonLayoutParams = (RelativeLayout.LayoutParams) deactivateButton
				.getLayoutParams();
		deactivateButtonLayoutParams.width = width;
		deactivateButtonLayoutParams.height = height;
		// set the margins
		Resources resources = getResources();
		// Unlike the activate button, this one is offset from the bottom and left, so its top and
		// right margins stay 0.
		int marginBottom = Math.round(resources.getInteger(R.integer.block_btn_margin_bottom) * newScale);
		int marginLeft = Math.round(resources.getInteger(R.integer.block_btn_margin_left) * newScale);
		deactivateButtonLayoutParams.setMargins(marginLeft, 0, 0, marginBottom);
		deactivateButton.setLayoutParams(deactivateButtonLayoutParams);
	}

	private void scaleGreenDots(float newScale) {
		// get drawables bounds without scaling
		BitmapFactory.Options options = getDrawableBounds(R.drawable.green_dots_1);
		// update green dots layout params
		int width = Math.round(options.outWidth * newScale);
		int height = Math.round(options.outHeight * newScale);
		RelativeLayout.LayoutParams greenDotsViewLayoutParams = (RelativeLayout.LayoutParams) greenDotsView
				.getLayoutParams();
		greenDotsViewLayoutParams.width = width;
		greenDotsViewLayoutParams.height = height;
		// set the margins
		Resources resources = getResources();
		// Same scheme as the activate button, with its own top and left margins.
		int marginTop = Math.round(resources.getInteger(R.integer.green_dots_margin_top) * newScale);
		int marginLeft = Math.round(resources.getInteger(R.integer.green_dots_margin_left) * newScale);
		greenDotsViewLayoutParams.setMargins(marginLeft, marginTop, 0, 0);
		greenDotsView.setLayoutParams(greenDotsViewLayoutParams);
	}

	private void scaleRedDots(float newScale) {
		// get drawables bounds without scaling
		BitmapFactory.Options options = getDrawableBounds(R.drawable.red_dots_1);
		// update red dots layout params
		int width = Math.round(options.outWidth * newScale);
		int height = Math.round(options.outHeight * newScale);
		RelativeLayout.LayoutParams redDotsViewLayoutParams = (RelativeLayout.LayoutParams) redDotsView
				.getLayoutParams();
		redDotsViewLayoutParams.width = width;
		redDotsViewLayoutParams.height = height;
		// set the margins
		Resources resources = getResources();
		// Placed like the deactivate button, by bottom and left margins.
		int marginBottom = Math.round(resources.getInteger(R.integer.red_dots_margin_bottom) * newScale);
		int marginLeft = Math.round(resources.getInteger(R.integer.red_dots_margin_left) * newScale);
		redDotsViewLayoutParams.setMargins(marginLeft, 0, 0, marginBottom);
		redDotsView.setLayoutParams(redDotsViewLayoutParams);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ad.onResume();

		// A fresh listener is made on each resume and dropped in onPause. It reacts only to the
		// running flag, which FirewallService sets in onCreate and clears in onDestroy.
		serviceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ("key_service_is_running".equals(key)) {
					updateButtons();
				}
			}
		};
		prefs.registerListener(serviceListener);

		// Changes made while paused were not heard, so the state is read once here.
		updateButtons();

	}

	private void updateButtons() {
		boolean isRunning = prefs.isServiceRunning();
		activateButton.setActive(isRunning);
		deactivateButton.setActive(!isRunning);
		// The stopped animation is reset to frame 0, so it rests on its first image instead of
		// wherever it halted.
		if (isRunning) {
			greenDotsAnimation.start();
			redDotsAnimation.stop();
			redDotsAnimation.selectDrawable(0);
		} else {
			greenDotsAnimation.stop();
			greenDotsAnimation.selectDrawable(0);
			redDotsAnimation.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the register in onResume. Both animations stop while the screen is not in
		// front.
		prefs.unregisterListener(serviceListener);

		greenDotsAnimation.stop();
		redDotsAnimation.stop();

	}

}
