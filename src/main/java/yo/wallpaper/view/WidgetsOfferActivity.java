/*
 * Shows a looping video of widgets and offers either to go to the home screen or, where the
 * launcher supports pinning widgets, to open the widget picker. When the video surface is created,
 * a background thread builds a MediaPlayer from a bundled asset, sizes the surface to the video's
 * aspect ratio and starts playback on the UI thread. The stopped flag and the player field are
 * guarded by the activity's monitor, so onStop can release the player and cancel a load that has
 * not begun yet.
 */
package yo.wallpaper.view;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import app.core.DebugLog;
import app.ui.base.BaseActivity;

import rs.lib.core.Log2;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;
import yo.host.widget.WidgetPicker;

public class WidgetsOfferActivity extends BaseActivity implements SurfaceHolder.Callback {

	/**
	 * Created in loadContent, released and cleared in onStop, and reset to null whenever a load
	 * step fails.
	 */
	private MediaPlayer player;
	private SurfaceView videoView;
	private WidgetPicker pinner;
	/**
	 * True from onStop until the next surfaceCreated; loadContent checks it under the same lock,
	 * so a load queued before stopping does nothing.
	 */
	private boolean stopped;

	public WidgetsOfferActivity() {
		super(YoHost.getInstance().startupCondition);
	}

	/**
	 * Runs on the worker thread started by surfaceCreated and holds the activity's lock for the
	 * whole setup, so onStop waits until the setup finishes or returns early.
	 */
	private synchronized void loadContent() {
		if (stopped) {
			return;
		}
		// The panel size is read before the player is built; the surface later takes one of these
		// dimensions unchanged.
		ViewGroup surfaceWrap = (ViewGroup) findViewById(R.id.video_panel);
		int panelWidth = surfaceWrap.getWidth();
		int panelHeight = surfaceWrap.getHeight();

		player = new MediaPlayer();
		player.setDisplay(videoView.getHolder());

		AssetFileDescriptor afd = null;
		try {
			// A failure in opening, attaching or preparing the asset is reported, leaves player
			// null and ends the load without starting playback.
			afd = getAssets().openFd("wallpaper_wigets_short.mp4");
		} catch (IOException e) {
			DebugLog.failWithStack(Log2.toStackString(e));
			player = null;
			return;
		}

		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} catch (IOException e) {
			DebugLog.failWithStack(Log2.toStackString(e));
			player = null;
			return;
		}

		try {
			player.prepare();
		} catch (IOException e) {
			DebugLog.failWithStack(Log2.toStackString(e));
			player = null;
			return;
		}

		int w = player.getVideoWidth();
		int h = player.getVideoHeight();
		final ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
		View rootView = findViewById(R.id.root_view);
		// In landscape the surface fills the panel height and keeps the video's ratio; in portrait
		// it fills the width. For a 1280x720 video in a 400-pixel-high panel the width is 400 /
		// 720 * 1280 = 711; in a 360-pixel-wide panel the height is 360 / 1280 * 720 = 202.
		if(rootView.getWidth() >= rootView.getHeight()) {
			layoutParams.height = panelHeight;
			layoutParams.width = (int)((float)panelHeight / h * w);
		} else {
			layoutParams.width = panelWidth;
			layoutParams.height = (int)((float)panelWidth / w * h);
		}

		// The UI-thread task runs later, after the lock is released; comparing against this
		// captured player skips it if onStop released the player or a newer load replaced it in
		// the meantime.
		final MediaPlayer mp = player;
		runOnUiThread(() -> {
			if (player != mp) {
				return;
			}
			videoView.setLayoutParams(layoutParams);
			player.setLooping(true);
			player.start();
		});
	}

	@Override
	protected void setUpContent(Bundle savedInstanceState) {
		setContentView(R.layout.widgets_offer_layout);

		TextView titleView =(TextView) findViewById(R.id.add_widgets);
		titleView.setText(LocaleManager.getString("Add YoWindow widgets - watch the weather forecast with comfort"));

		Button okButton = (Button)findViewById(R.id.widgets_offer_ok_button);
		if(okButton == null) {
			DebugLog.failWithStack("button missing");
			return;
		}
		okButton.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
		});

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		boolean hasWidget = false;
		// Pin requests exist only from API 26, so older devices keep the plain OK button.
		if(Build.VERSION.SDK_INT >= 26) {
			if (widgetManager.isRequestPinAppWidgetSupported()) {
				hasWidget = true;
			}
		}

		if(hasWidget) {
			okButton.setVisibility(View.GONE);
			Button createWidgetButton = (Button)findViewById(R.id.create_widget_button);
			createWidgetButton.setVisibility(View.VISIBLE);
			createWidgetButton.setText(LocaleManager.getString("Add widget to Home Screen"));
			createWidgetButton.setOnClickListener(v -> pinner.showWidgetPicker());
		}

		videoView = (SurfaceView)findViewById(R.id.widgets_offer_video_view);
		videoView.getHolder().addCallback(this);

		// Assigned after the create button's listener is set; the listener reads pinner only when
		// clicked, by which time this line has run.
		pinner = new WidgetPicker(this);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStop() {
		// The player is released whether or not it is playing, and a pending load is skipped.
		synchronized (this) {
			stopped = true;
			if(player != null) {
				try {
					player.release();
				} catch(Exception e) {
					// ignore
				}
				player = null;
			}
		}
		super.onStop();
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// Clearing the flag lets a surface recreated after onStop load the video again; the load
		// runs off the UI thread because prepare blocks until the asset is ready.
		synchronized (this) {
			stopped = false;
		}
		new Thread(() -> {
			loadContent();
		}).start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
