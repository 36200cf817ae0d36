/*
 * Shows and edits the text properties of the session's landscape: name, description, photo source,
 * author, link and a publish-permission switch, plus a rendered preview thumbnail. onViewCreated
 * finds the views, sets up the activity's action button and fills the fields from the session
 * manifest. bindLandscape later draws the preview, picks the toolbar menu, enables the fields and
 * attaches the button's click listener. The Done button, the forward/accept menu items and Back
 * all go through saveFields, which copies the fields into the manifest and records whether
 * anything changed. handleBack and finishActivity share the pendingFinish flag to decide where the
 * flow goes after a save.
 */
package app.landscape.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.Map;

import app.valdero.render.MaskRenderer;
import app.valdero.utils.EditTextHelper;
import rs.lib.mp.Analytics;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.PhotoData;

public class PropertiesFragment extends BaseEditorFragment implements View.OnClickListener {
	private Button actionButton;
	private TextView nameEdit;
	private ImageView thumbView;
	private View thumbPlaceholder;
	private EditText wwwEdit;
	private TextView descriptionView;
	private TextView sourceView;
	private TextView authorView;
	/**
	 * Set by handleBack when it requests a save; finishActivity reads it to choose between
	 * finishing the navigator or going to step 5, instead of showing step 5 in the flow.
	 */
	private boolean pendingFinish;
	private SwitchCompat legalNoteSwitch;
	/**
	 * Stays -1 until updateMenu picks a resource, so no menu is inflated before photo data is
	 * bound.
	 */
	private int menuResId = -1;

	public PropertiesFragment() {
		super("PropertiesFragment");
	}
	
	@Override
	public boolean showsToolbar() {
		return true;
	}
	
	@Override
	public void bindLandscape(PhotoData value) {
		super.bindLandscape(value);

        // The preview is rendered as a square of this side and then replaces the placeholder.
        int previewSize = this.getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
		Bitmap preview = MaskRenderer.renderPreview(value, previewSize);
		this.thumbView.setImageBitmap(preview);
		this.thumbPlaceholder.setVisibility(View.GONE);
		this.thumbView.setVisibility(View.VISIBLE);

		// The click listener is attached only here, so the activity button does nothing until a
		// landscape is bound.
		this.updateMenu();
		this.setFieldsEnabled(value);
		this.actionButton.setOnClickListener(this);
        LandscapeInfo newInfo = value.landscapeInfo;
		LandscapeManifest manifest = newInfo.getManifest();
		// setChecked fires the switch listener, but that listener writes only when the value
		// differs, so this does not rewrite the manifest.
		this.legalNoteSwitch.setChecked(manifest.isAllowPublish());
	}

    @SuppressLint("ResourceType")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Runs again after updateMenu calls invalidateOptionsMenu, which is how the chosen menu
		// appears.
		int menuId = this.menuResId;
		if (menuId > 0) {
			inflater.inflate(menuId, menu);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		// Forward and accept save the same way; applyChanges decides from the photo data whether a
		// save is requested.
		if (menuId == R.id.forward || menuId == R.id.accept) {
			applyChanges();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
	}

	@Override
	protected String getTitle() {
		return LocaleManager.getString("Properties");
	}

	@Override
	public boolean handleBack() {
		// The base class may consume Back first. Beyond that, only photo data without a source
		// photo can hold Back: unlocked data leaves at once, locked data is saved into the session
		// manifest first.
		if (super.handleBack()) {
			return true;
		}
		if (getPhotoData() != null && !getPhotoData().hasSourcePhoto()) {
			if (!getPhotoData().getLocked()) {
				return false;
			}
			boolean saved = saveFields(getSession().getData().landscapeInfo);
			// Example: locked, a name typed and a field edited, photo ready: request the save,
			// flag the finish and consume Back. Valid but unchanged: return false and leave.
			if (isPhotoReady() && saved && hasChanges()) {
				this.pendingFinish = true;
				this.setSaveRequired(true);
				return true;
			}
			// Stay on the screen while the fields are invalid
			return !saved;
		}
		return false;
	}

	@Override
	protected void finishActivity() {
		// When Back requested the save, a successful save finishes the navigator and an unsaved
		// one goes to step 5; any other finish shows step 5 in the flow. The base finish runs last
		// in every case.
		if (isPhotoReady() && this.pendingFinish) {
			if (isSaved()) {
				getNavigator().onFinish();
			} else {
				getNavigator().goToStep(5);
			}
		} else {
			getFlow().showStep(5);
		}
		super.finishActivity();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getSettings().debug) {
			Analytics.trackEvent("dse_properties", (Map) null);
		}
		this.thumbView = view.findViewById(R.id.thumb_preview);
		this.thumbPlaceholder = view.findViewById(R.id.thumb_preview_placeholder);
		this.nameEdit = view.findViewById(R.id.landscape_name);
		this.nameEdit.setHint(LocaleManager.getString("Landscape name"));

		TextView sourceCaption = view.findViewById(R.id.source_caption);
		sourceCaption.setText(LocaleManager.getString("Photo source"));

		this.authorView = view.findViewById(R.id.author);
		this.authorView.setHint(LocaleManager.getString("Author"));

		this.sourceView = view.findViewById(R.id.details);
		this.sourceView.setHint(LocaleManager.getString("Details"));

		this.wwwEdit = view.findViewById(R.id.www);
		this.wwwEdit.setHint(LocaleManager.getString("www"));

		this.descriptionView = view.findViewById(R.id.description);
		this.descriptionView.setHint(LocaleManager.getString("Description"));

		this.legalNoteSwitch = view.findViewById(R.id.landscape_legal_note_switch);
        this.legalNoteSwitch.setText(LocaleManager.getString("I give my permission to include this landscape inside YoWindow collection"));
		// Writes to the bound photo's manifest only when the checked state differs from the stored
		// flag; with no photo data bound the toggle is ignored.
		this.legalNoteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PhotoData photoData = getPhotoData();
            if (photoData == null) {
                return;
            }
            LandscapeInfo info = photoData.landscapeInfo;
            LandscapeManifest manifest = info.getManifest();
            boolean isPublish = manifest.isAllowPublish();
			if (isChecked != isPublish) {
				manifest.setAllowPublish(isChecked);
            }
        });
		// The button belongs to the activity layout, not this fragment's view, so it is shown and
		// relabeled here and hidden again in onDestroyView.
		this.actionButton = getActivity().findViewById(R.id.button);
		this.actionButton.setText(LocaleManager.getDoneLabel());
		this.actionButton.setVisibility(View.VISIBLE);

        // The fields come from the session's landscape, while the preview and switch come from the
        // bound photo data.
        LandscapeInfo info = getSession().getData().landscapeInfo;
		this.populateFields(info);
	}

	/**
	 * Only non-empty manifest values are written into the fields. With a stored name the cursor
	 * goes to its end; with none the name field gets focus and the keyboard.
	 */
	private void populateFields(LandscapeInfo info) {
		LandscapeManifest manifest = info.getManifest();
		LandscapeViewManifest viewManifest = manifest.getDefaultView();
		if (!TextUtils.isEmpty(manifest.getName())) {
			this.nameEdit.setText(manifest.getName());
			EditTextHelper.focusAtEnd((EditText) this.nameEdit);
		} else {
			EditTextHelper.focusAndShowKeyboard((EditText) this.nameEdit);
		}
		if (!TextUtils.isEmpty(viewManifest.getDescription())) {
			this.descriptionView.setText(viewManifest.getDescription());
		}
		if (!TextUtils.isEmpty(viewManifest.getPhotoSource())) {
			this.sourceView.setText(viewManifest.getPhotoSource());
		}
		if (!TextUtils.isEmpty(viewManifest.getPhotoAuthor())) {
			this.authorView.setText(viewManifest.getPhotoAuthor());
		}
		if (!TextUtils.isEmpty(viewManifest.getPhotoUrl())) {
			this.wwwEdit.setText(viewManifest.getPhotoUrl());
		}
	}

	/**
	 * Copies the fields into the manifest name and default view and returns false only for an
	 * empty name. The name is written untrimmed and before that check; on an empty name the other
	 * view fields are left as they were. The other fields are trimmed, and a null text becomes an
	 * empty string.
	 */
	private boolean saveFields(LandscapeInfo info) {
		String name = this.nameEdit.getText().toString();
		LandscapeManifest manifest = info.getManifest();
		LandscapeViewManifest viewManifest = manifest.getDefaultView();

		markDirty(manifest.getName(), name);
		manifest.setName(name);
		if (TextUtils.isEmpty(name)) {
			this.nameEdit.setError(LocaleManager.getString("Landscape name"));
			this.nameEdit.requestFocusFromTouch();
			return false;
		}

		String description = "";
		if (this.descriptionView.getText() != null) {
			description = this.descriptionView.getText().toString().trim();
		}
		markDirty(viewManifest.getDescription(), description);
		viewManifest.setDescription(description);

		String photoSource = "";
		if (this.sourceView.getText() != null) {
			photoSource = this.sourceView.getText().toString().trim();
		}
		markDirty(viewManifest.getPhotoSource(), photoSource);
		viewManifest.setPhotoSource(photoSource);

        String photoAuthor = "";
		if (this.authorView.getText() != null) {
			photoAuthor = this.authorView.getText().toString().trim();
		}
		markDirty(viewManifest.getPhotoAuthor(), photoAuthor);
		viewManifest.setPhotoAuthor(photoAuthor);

		String www = "";
		if (this.wwwEdit.getText() != null) {
			www = this.wwwEdit.getText().toString().trim();
		}
		markDirty(viewManifest.getPhotoUrl(), www);
		viewManifest.setPhotoUrl(www);

		return true;
	}
	
	/**
	 * Compares ignoring case, so changing "Alps" to "ALPS" is not counted, while a null old value
	 * against any new string is. It does nothing while hasChanges() is true, so setDirty is called
	 * only while no change is reported.
	 */
	private void markDirty(String oldValue, String newValue) {
		if (hasChanges()) {
			return;
		}
		setDirty(!newValue.equalsIgnoreCase(oldValue));
	}

	/**
	 * All inputs, the switch included, are editable only when the photo data is locked.
	 */
	private void setFieldsEnabled(PhotoData photoData) {
		boolean state = photoData.getLocked();
		this.nameEdit.setEnabled(state);
		this.descriptionView.setEnabled(state);
		this.legalNoteSwitch.setEnabled(state);
		this.authorView.setEnabled(state);
		this.wwwEdit.setEnabled(state);
		this.sourceView.setEnabled(state);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button) {
			applyChanges();
		}
	}
	
	/**
	 * Returns without effect when no photo data is bound. The sky analytics event is sent before
	 * saveFields, so it is sent even when an empty name stops the save.
	 */
	private void applyChanges() {
		PhotoData photoData = getPhotoData();
		if (photoData == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		if (getSettings().debug) {
			Analytics.trackEvent("dse_landscape_made", (Map)null);
		}
        LandscapeInfo info = getSession().getData().landscapeInfo;
		Map<String, String> eventParams = new HashMap<>();
		LandscapeManifest manifest = info.getManifest();
		LandscapeViewManifest dview = manifest.getDefaultView();
		String skyStatus = dview.wantSky() ? "sky" : "sky skipped";
		eventParams.put("result", skyStatus);
		Analytics.trackEvent("sky_eraser_result_sky", eventParams);

		if (!saveFields(info)) {
			return;
		}
		// A save is requested only for photo data without a source photo; with one, false is
		// passed.
		this.setSaveRequired(!photoData.hasSourcePhoto());
	}

	@Override
	public void onDestroyView() {
		// The button belongs to the activity: it goes with this screen.
		this.actionButton.setVisibility(View.GONE);
		this.actionButton.setOnClickListener(null);
		super.onDestroyView();
	}

	/**
	 * Chooses forward for photo data with a source photo and accept otherwise, then invalidates
	 * the options menu so it is rebuilt; with no photo data nothing changes.
	 */
	private void updateMenu() {
		if (getPhotoData() != null) {
			int menuResId;
			if (this.getPhotoData().hasSourcePhoto()) {
				menuResId = R.menu.sky_eraser_forward;
			} else {
				menuResId = R.menu.sky_eraser_accept;
			}
			this.menuResId = menuResId;
			getActivity().invalidateOptionsMenu();
		}
	}

}
