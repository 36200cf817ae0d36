/*
 * Plays a user on the main screen for the landscape tests. The constructor brings up the host and
 * MainActivity and waits for the app to be ready. Later calls open the organizer fragment, read
 * its categories from its view model and scroll RecyclerViews to tap items. Robolectric only
 * records started activities, so each started screen is built by hand from the recorded intent and
 * its result is sent back through returnResult. Stage reads go through readOn on the app's thread
 * controller.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static yo.lib.model.ModelTestEnv.idleFor;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.landscape.edit.CropFragment;
import app.landscape.edit.EraseChoiceFragment;
import app.landscape.edit.HorizonLevelFragment;
import app.landscape.edit.PropertiesFragment;
import app.landscape.edit.ValdeRoEditorFragment;
import app.main.AppController;
import app.valdero.loader.PhotoAndMaskLoader;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.ExternalStorageDocuments;
import yo.host.YoHost;
import yo.host.ui.landscape.actionmode.LandscapeViewModel;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.storage.FileSaver;

/**
 * A user's steps on the main screen's landscape organizer: open it, tap a landscape in a
 * category, act on its card, use the speed dial, and hand started screens' results back.
 */
public class OrganizerSteps {
    public final MainActivity activity;
    public final MainFragment fragment;
    /**
     * Set by card() and used by close(), so close must follow card: the intent that opened the
     * last card and that card's controller.
     */
    private Intent cardRequest;
    private ActivityController<LandscapeCardActivity> cardScreen;

    public OrganizerSteps() {
        this(null);
    }

    /**
     * The app started with the intent (null for a start from the launcher).
     */
    public OrganizerSteps(Intent intent) {
        // The host must finish loading before the activity is created.
        waitWithClock(YoHost.geti()::isLoadFinished);
        // The manifest's provider, which the device starts with the app, hands Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.com.squareup.picasso");
        // A null intent builds the activity as a plain launcher start.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);
    }

    public Fragment organizer() {
        // Null while the organizer fragment is not attached.
        return fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }

    public void open() {
        fragment.getLandscapeOrganizerController().openLandscapeOrganizer(null, null);
        // The fragment must be visible and have a view, because tap and categories read its views
        // and its view model.
        waitWithClock(() -> organizer() != null && organizer().isVisible() && organizer().getView() != null);
    }

    public List<CategoryViewItem> categories() {
        // The view model is scoped to the organizer fragment, and the value is null until
        // categories are first posted, which tap waits for.
        return ViewModelProviders.of(organizer()).get(LandscapeViewModel.class).getCategoriesLiveData().getValue();
    }

    public LandscapeViewItem find(String categoryId, String title) {
        for (CategoryViewItem category : categories()) {
            if (!category.getId().equals(categoryId)) continue;
            for (LandscapeViewItem item : category.getItems()) {
                // A title matches either the item's landscape id or its preview url; the first
                // match in the category wins, and null means none.
                if (title.equals(item.landscapeId) || title.equals(item.previewUrl)) return item;
            }
        }
        return null;
    }

    /**
     * Scrolls to the landscape (by id, or the title shown on it) in the category and taps it, or
     * taps the category's row when it shows its one landscape itself.
     */
    public void tap(String categoryId, String title) {
        waitWithClock(() -> categories() != null && find(categoryId, title) != null);
        RecyclerView list = organizer().getView().findViewById(R.id.list);
        int row = 0;
        while (!categories().get(row).getId().equals(categoryId)) row++;
        int position = categories().get(row).getItems().indexOf(find(categoryId, title));
        // The outer list is scrolled first so the row's holder is bound, and only then is the
        // inner list scrolled to the item.
        list.scrollToPosition(row);
        int rowIndex = row;
        waitWithClock(() -> list.findViewHolderForAdapterPosition(rowIndex) != null);
        View rowView = list.findViewHolderForAdapterPosition(row).itemView;
        RecyclerView items = rowView.findViewById(R.id.list);
        if (items == null) {
            // a row of one landscape, as the random one, is tapped as a whole
            rowView.performClick();
            return;
        }
        items.scrollToPosition(position);
        waitWithClock(() -> items.findViewHolderForAdapterPosition(position) != null);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The card that the tap opened.
     */
    public LandscapeCardActivity card() {
        // The tap made the main screen start the card for a result, and the card is built from
        // that intent.
        cardRequest = started(LandscapeCardActivity.class.getName());
        cardScreen = Robolectric.buildActivity(LandscapeCardActivity.class, cardRequest).setup();
        LandscapeCardActivity card = cardScreen.get();
        // The card counts as set up once its Select button exists.
        waitWithClock(() -> card.findViewById(R.id.select_button) != null);
        return card;
    }

    /**
     * The next screen that the main screen started for a result, checked to be the given one.
     */
    public Intent started(String className) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // An intent with a component is checked by class name; an implicit one, such as a
        // picker's, is checked by its action, so callers pass an action string for those.
        assertEquals(className, started.intent.getComponent() != null ? started.intent.getComponent().getClassName() : started.intent.getAction());
        return started.intent;
    }

    /**
     * The card's result goes back to the main screen, as Android hands it when the card closes,
     * and the closed card is destroyed.
     */
    public void close(LandscapeCardActivity card) {
        returnResult(cardRequest, card);
        // The result was read above, before the card is destroyed.
        cardScreen.pause().stop().destroy();
    }

    public void returnResult(Intent request, Activity finished) {
        // Forwards the result code and data that the finished activity set.
        Shadows.shadowOf(activity).receiveResult(request, Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
    }

    /**
     * Opens the speed dial and taps its action (0 photos, 1 camera, 2 browse).
     */
    public void speedDial(int actionId) {
        // The main button opens the dial and its actions are added as children, so the loop below
        // polls until one with the given id appears.
        View dial = organizer().getActivity().findViewById(R.id.speedDial);
        ((com.leinardi.android.speeddial.SpeedDialView) dial).getMainFab().performClick();
        // The one-element array lets the lambda hand the found view back.
        FabWithLabelView[] action = new FabWithLabelView[1];
        waitWithClock(() -> {
            for (int i = 0; i < ((android.view.ViewGroup) dial).getChildCount(); i++) {
                View child = ((android.view.ViewGroup) dial).getChildAt(i);
                if (child instanceof FabWithLabelView && ((FabWithLabelView) child).getSpeedDialActionItem().getId() == actionId) {
                    action[0] = (FabWithLabelView) child;
                }
            }
            return action[0] != null;
        });
        action[0].getFab().performClick();
    }

    /**
     * A photo of a lake under a blue sky, as a camera would leave it.
     */
    public static File photo(String name) throws Exception {
        // A 400x300 picture: it is painted sky blue, then clipped to rows 180 to 299 and painted
        // green, so land fills the lower 40%.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 170, 230));
        canvas.clipRect(0, 180, 400, 300);
        canvas.drawColor(Color.rgb(40, 110, 50));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /**
     * A landscape that the user makes from a photo: the speed dial's Photos, the editor's steps
     * (the sky erased: Select, a tap on the sky, the red marker over it), a name (an empty one is
     * refused), and the storage folder that the editor asks for; saved among the user's own
     * landscapes, it goes on the stage.
     */
    public String makeLandscape(String name) throws Exception {
        open();
        speedDial(0);
        // Photos starts a GET_CONTENT picker, and the photo file goes back as its result, after
        // which the main screen starts the editor.
        Shadows.shadowOf(activity).receiveResult(started(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(name))));
        Intent request = started(ValdeRoActivity.class.getName());
        ValdeRoActivity editor = Robolectric.buildActivity(ValdeRoActivity.class, request).setup().get();
        // The erase choice step is ready once the eraser state has a result bitmap.
        waitWithClock(() -> editorStep(editor) instanceof EraseChoiceFragment && editor.getEraserState().resultBitmap != null);
        editor.findViewById(R.id.next).performClick();
        waitWithClock(() -> editorStep(editor) instanceof ValdeRoEditorFragment && editor.findViewById(R.id.yellowPenButton) != null);
        editor.findViewById(R.id.yellowPenButton).performClick();
        View drawing = editor.findViewById(R.id.drawing);
        // A point above the middle, 0.2 widths above half the height. On a 480x800 view, for
        // example, that is 400 - 96 = 304.
        float skyY = drawing.getHeight() / 2f - drawing.getWidth() * 0.2f;
        // The yellow pen's tap on the sky.
        touch(drawing, MotionEvent.ACTION_DOWN, 0.5f, skyY);
        touch(drawing, MotionEvent.ACTION_UP, 0.5f, skyY);
        waitWithClock(() -> editor.findViewById(R.id.previewButton) != null && editor.findViewById(R.id.magicWandMode) != null);
        // the red marker over the yellow area
        editor.findViewById(R.id.penButton).performClick();
        // A stroke from 0.2 to 0.8 of the width at sky height: down at i = 2, then moves up to i =
        // 8, then up.
        for (int i = 2; i <= 8; i++) touch(drawing, i == 2 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, i / 10f, skyY);
        touch(drawing, MotionEvent.ACTION_UP, 0.8f, skyY);
        idleFor(500);
        editorStep(editor).getView().findViewById(R.id.button).performClick();
        // In the crop step and then the horizon step, the test waits until the splash is hidden
        // and then presses the forward menu item.
        for (Class<?> step : new Class<?>[] {CropFragment.class, HorizonLevelFragment.class}) {
            waitWithClock(() -> step.isInstance(editorStep(editor)) && editorStep(editor).getView().findViewById(R.id.splash).getVisibility() != View.VISIBLE);
            Shadows.shadowOf(editor).clickMenuItem(R.id.forward);
        }
        waitWithClock(() -> editorStep(editor) instanceof PropertiesFragment);
        // an empty name is refused
        editor.findViewById(R.id.button).performClick();
        idleFor(500);
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.landscape_name)).setText(name);
        editor.findViewById(R.id.button).performClick();
        // Saving asks for the storage folder first.
        grantStorage(editor, "Landscapes");
        waitWithClock(editor::isFinishing);
        returnResult(request, editor);
        // The result's data string is the new landscape's id, which the stage must then show.
        String landscapeId = Shadows.shadowOf(editor).getResultIntent().getDataString();
        waitStage(landscapeId);
        return landscapeId;
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time is 0 and the event time is now; x is a fraction of the view's width and y
        // is in pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() * x, y, 0));
    }

    private static Fragment editorStep(ValdeRoActivity editor) {
        // The editor's current step is whatever fragment holds its container.
        return editor.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }

    /**
     * A landscape made from a photo, its sky erased and saved as a .yla among the user's own, in
     * the app's own folder where the app kept them before scoped storage.
     */
    public static File saveLandscape(String name) throws Exception {
        // Follows the editor's path without its screens: the photo is read as if picked with
        // request code 100, and the loader's loadInBackground runs synchronously here.
        PhotoLandscapeHelper.LoadResult picked = new PhotoLandscapeHelper(RuntimeEnvironment.getApplication())
                .handleActivityResult(100, Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo(name))));
        PhotoData data = new PhotoData(picked.getInfo(), picked.uri);
        PhotoAndMaskLoader loader = new PhotoAndMaskLoader(RuntimeEnvironment.getApplication());
        loader.setSource(data);
        data.updateFrom(loader.loadInBackground());
        // The preview mask matches the result bitmap's size and is red over the top three fifths,
        // marking the sky to erase; for a height of 300 that is rows 0 to 179.
        Bitmap mask = Bitmap.createBitmap(data.resultBitmap.getWidth(), data.resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas sky = new Canvas(mask);
        sky.clipRect(0, 0, mask.getWidth(), mask.getHeight() * 3 / 5);
        sky.drawColor(Color.RED);
        data.previewBitmap = mask;
        data.landscapeInfo.getManifest().setName(name);
        data.landscapeInfo.getManifest().getDefaultView().setHorizonLevel(500);
        // save()'s result is taken as the path of the written file.
        return new File((String) new FileSaver(data).save());
    }

    /**
     * The storage dialog's Next, then the folder the user picks in the document picker, which
     * the screen started from the activity.
     */
    public static void grantStorage(Activity screen, String folder) {
        // The dialog may appear only after some work, so the test waits until it is showing.
        waitWithClock(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickFolder(screen, folder);
    }

    /**
     * The folder the user picks in the document picker that the screen started.
     */
    public static void pickFolder(Activity screen, String folder) {
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        // Polls because the picker may start later; the array carries the found request out of the
        // lambda.
        waitWithClock(() -> (picker[0] = Shadows.shadowOf(screen).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker[0].intent.getAction());
        // The folder must exist on external storage before its tree uri is handed back.
        new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
        Shadows.shadowOf(screen).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent()
                .setData(ExternalStorageDocuments.treeUri(folder)).addFlags(picker[0].intent.getFlags()));
    }

    public void waitStage(String landscapeId) {
        // Polls until the stage's landscape id equals the given one; a null stage id never
        // matches.
        waitWithClock(() -> landscapeId.equals(stageLandscapeId()));
    }

    /**
     * The id of the landscape on the stage, null while none is there.
     */
    public String stageLandscapeId() {
        AppController app = fragment.getViewController();
        // Read on the stage's thread; the result is null until a landscape is on the stage.
        return readOn(app.getThreadController(), () -> app.getStageHolder().sceneView.getYostage().getLandscape() == null
                ? null : app.getStageHolder().sceneView.getYostage().getLandscape().info.getId());
    }
}
