/*
 * Shares either a rendered screenshot with a weather caption, or the current picture landscape as
 * a file, through Android choosers. showShareDialog offers the choices. For screenshots,
 * requestScreenshot builds the caption on the view controller's thread and posts a SetOnceCallback
 * to the main thread. startShare then shows a progress dialog and posts shareScreenshot, which
 * renders a frame, reads its pixels, writes a JPEG on the main thread and opens the chooser.
 * Downloadable landscapes are zipped into a .yla pack by a WorkerTask first. The sharing,
 * cancelled and destroyed flags and the progress dialog are shared across these threads;
 * finishShare and hideDialog clear the dialog.
 */
package yo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.main.ActivityResultController;
import app.stage.screen.StageScreen;
import app.ui.StageViewController;
import app.valdero.utils.StreamUtils;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.bitmap.BitmapUtils;
import app.render.FrameRenderer;
import app.core.task.WorkerTask;
import app.units.UnitManager;
import app.util.DeviceUtils;

import rs.lib.mp.display.Stage;
import rs.lib.mp.locale.DateNames;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateRange;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtils;

import yo.host.migration2.HostConfig;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;
import yo.lib.utils.IoUtils;

public class ShareController {
	/**
	 * Set by buildShareText and used as the email-style subject of the screenshot share.
	 */
	private String shareTitle;
	/**
	 * Caption passed to startShare and sent as the text of the screenshot share.
	 */
	private String shareText;
	private MainFragment fragment;
	/**
	 * True from startShare until finishShare; onShareRequested refuses to open the menu while it
	 * is set.
	 */
	private boolean sharing;
	/**
	 * Set when the progress dialog is cancelled, reset by startShare, and checked between the
	 * render, pixel-read and file steps.
	 */
	private boolean cancelled;
	private AlertDialog progressDialog;
	/**
	 * Checked by tasks posted to the view controller's thread so they do nothing after destroy().
	 */
	boolean destroyed;
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			cancelled = true;
		}
	};
	/**
	 * Screenshot mode: 1 for the normal frame, 2 for a square. It is passed as the stage's Y
	 * offset before rendering and chooses the pixel-read height.
	 */
	private int shareMode = 1;

	public ShareController(MainFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Produces the caption and, as a side effect, shareTitle. Live moments keep the plain title.
	 * Today and tomorrow get forecast phrasing. Other dates get either a weekday forecast phrase
	 * or ", Month day", depending on whether the moment falls in the forecast range.
	 */
	private String buildShareText() {
		MomentModel momentModel = fragment.getAppModel().getMomentModel();
		Moment moment = momentModel.moment;
		Location location = momentModel.location;
		String locationTitle = location.getInfo().formatTitle();

		shareTitle = LocaleManager.getString("YoWindow Weather") + ": " + locationTitle;

		if (!moment.isLive()) {
			if (moment.isToday()) {
				locationTitle = LocaleManager.getString("Today in {0} (forecast)", new String[] {locationTitle});
			}
			else if (moment.isTomorrow()) {
				locationTitle = LocaleManager.getString("Tomorrow in {0} (forecast)", new String[] {locationTitle});
			}
			else {
				long gmt = moment.getGmtTime();
				long localTime = moment.getLocalTime();
				String dateString = DateNames.getLongMonthNames().get(DateUtil.getMonth(gmt)) + " " + DateUtil.getDayOfMonth(gmt);
				boolean forecast = false;
				// With no forecast range the moment is treated as outside the forecast, so only
				// the date is appended.
				DateRange range = location.weather.forecast.getGmtRange();
				if (range != null) {
					forecast = range.contains(localTime);
				}

				if (forecast) {
					// The day-name list is indexed with the day-of-week value minus one.
					String dayOfWeek = DateNames.getLongDayNames().get(DateUtil.getDayOfWeek(gmt) - 1);
					locationTitle = LocaleManager.getString("Weather forecast for {0} in {1}", dayOfWeek + " (" + dateString + ")", locationTitle);
				}
				else {
					locationTitle += ", " + dateString;
				}
			}
		}

		MomentWeather weather = momentModel.weather;
		// The weather line is the formatted temperature, then ", " and the localized sky
		// description. If only the description is provided, the line starts with ", ".
		if (weather.have) {
			String weatherText = "";
			YoNumber temperature = weather.temperature;
			if (temperature.isProvided()) {
				UnitManager unitManager = UnitManager.getInstance();
				weatherText += unitManager.formatValue("temperature", temperature.getValue(), true);
			}

			YoString description = weather.sky.description;
			if (description.isProvided()) {
				String value = LocaleManager.getString(description.getValue());

				weatherText += ", " +  value;
			}
			locationTitle += "\n" + weatherText;
		}

		// The caption always ends with the app hashtag, the website URL and "#Android".
		String result = locationTitle + ", #" + LocaleManager.getString("YoWindow Weather") + " " + HostConfig.getWebsiteUrl() + " #Android";
		return result;
	}

	private MainActivity getMainActivity() {
		return fragment.getMainActivity();
	}

	/**
	 * Renders on the calling thread, then does the file and intent work in a task posted to the
	 * main thread.
	 */
	private void shareScreenshot() {
		Bitmap bitmap = renderScreenshot();
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			// A cancel that arrives during rendering is seen here; renderScreenshot returns null
			// only when cancelled is already set, so a null bitmap never goes past this check.
			if (cancelled) {
				finishShare(cancelled);
				return null;
			}

			Context activity = fragment.getActivity();
			// The external cache is preferred and the internal cache is the fallback; with
			// neither, the share ends without output.
			File targetDir = activity.getExternalCacheDir();
			if (targetDir == null) {
				targetDir = activity.getCacheDir();
			}
			if (targetDir == null) {
				finishShare(true);
				return null;
			}

			File file = new File(targetDir, "/yowindow_screenshot.jpg");
			// The fixed file name is reused, so the previous screenshot is removed before writing.
			if (file.exists()) file.delete();
			try {
				saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, file.getAbsolutePath());
			}
			catch (Exception e) {
				DebugLog.logSevere("file save error..." + "\n" + e);
			}

			bitmap.recycle();
			File shareFile = new File(file.getAbsolutePath());
			Uri uri;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				uri = Uri.fromFile(shareFile);
			} else {
				try {
					uri = FileProvider.getUriForFile(fragment.getContext(), "yo.app.fileprovider", shareFile);
				}
				catch (IllegalArgumentException e) {
					Toast.makeText(fragment.getActivity(), LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
					DebugLog.analyticsAssertLabeled("Unable to share screenshot", String.format("file=%s,exists=%b,isFile=%b", shareFile.getAbsolutePath(), shareFile.exists(), shareFile.isFile()));
					finishShare(true);
					return null;
				}
			}
			shareImageUri(uri);
			finishShare(cancelled);
			return null;
		});
	}

	/**
	 * The dialog is cancelable; cancelling only sets the cancelled flag, and the running steps
	 * check it.
	 */
	private void showProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage(LocaleManager.getString("Please wait..."))
				.setCancelable(true)
				.setTitle("YoWindow");
		builder.setOnCancelListener(this.cancelListener);
		progressDialog = builder.create();
		progressDialog.show();
	}

	/**
	 * identifiers is kept parallel to the labels so the clicked index maps back to an action.
	 * Order: "square" first when DPI scaling is on in portrait, then "screenshot", then "file"
	 * when the current landscape manifest type is "picture".
	 */
	private void showShareDialog() {
		ArrayList<String> identifiers = new ArrayList<>();
		identifiers.add("screenshot");

		ArrayList<String> screenshotLabels = new ArrayList<>(Arrays.asList(LocaleManager.getString("Screenshot")));
		int orientation = fragment.getResources().getConfiguration().orientation;
		if (DisplayInfo.dpiScalingEnabled && orientation == Configuration.ORIENTATION_PORTRAIT) {
			identifiers.add(0, "square");
			screenshotLabels.add(0, LocaleManager.getString("Square"));
		}
		if (CoreUtils.areEqual(fragment.getViewController().getStageHolder().sceneView.yostage.getLandscape().info.getManifest().getType(), "picture")) {
			identifiers.add("file");
			screenshotLabels.add(LocaleManager.getString("Landscape file"));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setTitle(LocaleManager.getString("Share"));
		builder.setItems(screenshotLabels.toArray(new CharSequence[screenshotLabels.size()]), (dialog, which) -> {
			String identifier = identifiers.get(which);
			if ("file".equals(identifier)) {
				shareLandscapeFile();
				return;
			}
			if ("square".equals(identifier)) {
				// Orientation is checked again at click time; if the device rotated since the menu
				// opened, a square request falls back to mode 1.
				shareMode = 1;
				int currentOrientation = fragment.getResources().getConfiguration().orientation;
				if (DisplayInfo.dpiScalingEnabled && currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					shareMode = 2;
				}
				requestScreenshot();
				return;
			}
			if ("screenshot".equals(identifier)) {
				shareMode = 1;
				requestScreenshot();
				return;
			}
		});
		builder.show();
	}

	/**
	 * Applies the share offset, draws one frame, resets the offset to 0 and reads pixels from the
	 * origin. For example, a 1080x1920 stage in mode 2 reads 1080x1080. Null is returned if
	 * cancelled is set after either the draw or the read.
	 */
	private Bitmap renderScreenshot() {
		StageViewController stageViewController = fragment.getViewController().getStageHolder();
		StageScreen stage = stageViewController.sceneView;
		FrameRenderer renderer = stageViewController.getStage();
		stage.setOffsetY(shareMode);
		stage.apply();
		renderer.onDrawFrame(null);
		stage.setOffsetY(0);
		if (cancelled) {
			return null;
		} else {
			Stage sceneRoot = stageViewController.getSceneRoot();
			int stageWidth = sceneRoot.getWidth();
			int stageHeight = sceneRoot.getHeight();
			// shareMode 2 reads a square as high as the stage is wide
			Bitmap bitmap = BitmapUtils.readPixels(0, 0, stageWidth, shareMode == 2 ? stageWidth : stageHeight);
			if (cancelled) {
				return null;
			} else {
				// Alpha is dropped because the result is saved as JPEG.
				bitmap.setHasAlpha(false);
				return bitmap;
			}
		}
	}

	private void shareLandscapeFile() {
		CoreUtils.clearPending();
		LandscapeInfo info = fragment.getViewController().getStageHolder().sceneView.yostage.getLandscape().info;
		if (!CoreUtils.areEqual(info.getManifest().getType(), "picture")) return;
		Uri uri;
		if (info.getId().startsWith("http")) {
			this.showProgressDialog();
			this.shareDownloadableLandscape(info);
			return;
		} else if (info.getId().startsWith("file://")) {
			String path = info.getLocalPath();
			File file = new File(path);
			uri = getShareUri(file);
			// getShareUri has already shown an error toast when it returns null.
			if (uri == null) return;
		} else {
			uri = Uri.parse(info.getId());
		}
		String landscapeId = info.getManifest().getName();
		if (landscapeId != null && landscapeId.startsWith("landscape_")) {
			landscapeId = null;
		}
		String title = LocaleManager.getString("YoWindow Weather") + " | " + LocaleManager.getString("Landscape");
		if (landscapeId != null) {
			title = title + " | " + landscapeId;
		}

		this.shareLandscapeByUri(title, uri);
	}

	/**
	 * The caption is built on the view controller's thread; a SetOnceCallback holding this
	 * controller and the text is then posted to the main thread.
	 */
	private void requestScreenshot() {
		fragment.getViewController().getThreadController().post(() -> {
			if (destroyed) {
				return;
			}
			String text = buildShareText();
			SystemContext.getInstance().mainThreadDispatcher.post(new SetOnceCallback(this, text));
		});
	}

	public void onShareRequested() {
		// Queued main-thread tasks, such as a posted share completion, run before the sharing flag
		// is checked.
		SystemContext.getInstance().mainThreadDispatcher.runPending();

		if (this.sharing) {
			DebugLog.failWithStack("Share requested while sharing, skipped");
			return;
		}
		this.showShareDialog();
	}

	public void destroy() {
		this.destroyed = true;
	}

	/**
	 * Nulling the reference keeps a later finishShare from touching this dialog again.
	 */
	public void hideDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog = null;
		}
	}

	/**
	 * Resets cancelled for the new share and shows the progress dialog before the render work is
	 * posted.
	 */
	public void startShare(String text) {
		this.shareText = text;
		this.sharing = true;
		this.cancelled = false;
		this.showProgressDialog();
		fragment.getViewController().getThreadController().post(() -> {
			if (destroyed) {
				return;
			}
			shareScreenshot();
		});
	}

	private void shareDownloadableLandscape(LandscapeInfo info) {
		DebugLog.logInfo("shareDownloadableLandscape: sharing " + info.getId());

		// Zips every file of the cached landscape directory, flat and under its own name, into
		// "<manifest name>.yla" in the external cache. The result is set only after a full write,
		// so a missing cache dir, an empty directory or an IOException all leave it null.
		WorkerTask<File> task = new WorkerTask<File>() {
			@Override
			protected void doRun() {
				Context context = fragment.getActivity();
				String dirName = PhotoLandscape.parseShortId(info.getId());
				File landscapeDir = DeviceUtils.getCacheFile(context, "landscape/" + dirName);
				File externalDir = context.getExternalCacheDir();
				if (externalDir == null) {
					DebugLog.logInfo("shareDownloadableLandscape: can't get cache dir");
					return;
				}
				String packFileName = info.getManifest().getName() + ".yla";
				File packFile = new File(externalDir, packFileName);
				if (packFile.exists()) {
					packFile.delete();
				}

				File[] files = landscapeDir.listFiles();
				if (files == null || files.length == 0) {
					DebugLog.logInfo("shareDownloadableLandscape: can't get landscape file list");
					return;
				}

				FileInputStream fis = null;
				ZipOutputStream zipOutputStream = null;
				try {
					FileOutputStream fos = new FileOutputStream(packFile);
					zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fos));

					// Each input stream is closed right after its copy; the finally block closes
					// whichever stream is still open if a copy throws.
					for (File file : files) {
						fis = new FileInputStream(file);
						zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
						StreamUtils.copy(fis, zipOutputStream);
						IoUtils.closeSilently(fis);
						zipOutputStream.closeEntry();
					}

					zipOutputStream.flush();
					DebugLog.logInfo("shareDownloadableLandscape: yla created");
					setResult(packFile);
				} catch (IOException e) {
					DebugLog.logInfo("shareDownloadableLandscape: problem creating yla");
				} finally {
					IoUtils.closeSilently(fis);
					IoUtils.closeSilently(zipOutputStream);
				}
			}
		};
		// finishShare runs first so the progress dialog closes even when no pack was made; sharing
		// continues only with a non-null result and a valid share URI.
		task.onFinishSignal.add(e -> {
			boolean createdYla = task.getResult() != null;

			finishShare(false);

			if (!createdYla) return;

			String landscapeId = info.getManifest().getName();
			if (landscapeId != null && landscapeId.startsWith("landscape_")) {
				landscapeId = null;
			}
			String title = LocaleManager.getString("YoWindow Weather") + " | " + LocaleManager.getString("Landscape");
			if (landscapeId != null) title += " | " + landscapeId;

			Uri result = getShareUri(task.getResult());
			if (result == null) {
				return;
			}
			shareLandscapeByUri(title, result);
		});
		task.start();
	}

	/**
	 * Sends the stream with a custom MIME type plus plain and HTML text for receivers that cannot
	 * open it. The one-shot result listener calls endBusy when the first extra is true and always
	 * hides the dialog.
	 */
	private void shareLandscapeByUri(String title, Uri uri) {
		DebugLog.logInfo("shareLandscapeByUri: " + uri);

		CoreUtils.clearPending();

		String text = LocaleManager.getString("YoWindow Weather app required to open the landscape.") + "\n" +
				LocaleManager.getString("Download YoWindow Weather") + " " + "https://download.example/app\n";
		String htmlText = LocaleManager.getString("YoWindow Weather app required to open the landscape.") + "\n" +
				"<br/><a href=\"https://download.example/app\">Download YoWindow Weather</a>\n<br/>";
		String chooserTitle = LocaleManager.getString("Share");


		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
		intent.setType("application/yowindow");
		// FLAG_ACTIVITY_NEW_TASK is added to the existing flags so the receiving app opens in its
		// own task.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityResultController router = fragment.getActivityResultRouter();


		router.listeners.addOnce(e -> {
			if ((boolean) e.extras[0]) {
				fragment.endBusy();
			}
			hideDialog();
		});

		Intent chooser = Intent.createChooser(intent, chooserTitle);
		router.startChooser(fragment, chooser);
	}

	/**
	 * Returns null after a toast and a logged assertion when the FileProvider rejects the file;
	 * callers then stop the share.
	 */
	private Uri getShareUri(File file) {
		Uri uri;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			uri = Uri.fromFile(file);
		} else {
			try {
				uri = FileProvider.getUriForFile(fragment.getContext(), "yo.app.fileprovider", file);
			}
			catch (IllegalArgumentException e) {
				Toast.makeText(fragment.getActivity(), LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
				DebugLog.analyticsAssertLabeled("Unable to share landscape", String.format("file=%s,exists=%b,isFile=%b", file.getAbsolutePath(), file.exists(), file.isFile()));
				return null;
			}
		}
		return uri;
	}

	/**
	 * Dismisses any progress dialog and clears sharing, so onShareRequested can open the menu
	 * again.
	 */
	private void finishShare(boolean success) {
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
		sharing = false;
	}

	/**
	 * The chooser gets an empty initial-intent list. beginBusy here is matched by endBusy in the
	 * one-shot result listener when its first extra is true.
	 */
	private void shareImageUri(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		List<Intent> intentList = new ArrayList<>();
		Intent chooserIntent = Intent.createChooser(intent, LocaleManager.getString("Share"));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
		fragment.beginBusy();
		ActivityResultController router = fragment.getActivityResultRouter();
		router.listeners.addOnce(e -> {
			if ((boolean) e.extras[0]) {
				fragment.endBusy();
			}
			hideDialog();
		});
		router.startChooser(fragment, chooserIntent);
	}

	/**
	 * Compresses into a new file at targetPath, replacing any existing content, then flushes and
	 * closes the stream.
	 */
	protected void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String targetPath) throws IOException {
		FileOutputStream outStream = new FileOutputStream(targetPath);
		bitmap.compress(format, quality, outStream);
		outStream.flush();
		outStream.close();
	}
}
