/*
 * Search panel combining a text field, voice, clear and back buttons, and result sections,
 * publishing user actions through public signals while row taps go through a shared
 * ItemController. initViews must run after the child views exist: it finds each one by id, wires
 * every listener and sets the hidden state, and the methods that touch views need it first. One
 * state integer picks which result section is visible, while showItems, hideSuggestions and reset
 * switch the suggestion section and separator directly. keyboardShown is tracked by hand from
 * editor taps, the back key and the delayed show call, and decides whether scrolling or reset hide
 * the keyboard.
 */
package yo.host.ui.location.organizer.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.Collections;
import java.util.List;

import app.core.DebugLog;
import app.events.Signal;
import app.core.util.CollectionUtil;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.app.view.ads.NativeBannerViewController;

public class LocationSearchView extends RelativeLayout {
    /**
     * Each signal below is dispatched from a listener wired in initViews, and clearEvents removes
     * all of their subscribers.
     */
    public Signal<Object> backClicked = new Signal();
    public Signal<String> textChanged = new Signal();
    public Signal<String> submitted = new Signal();
    public Signal voiceClicked = new Signal();
    public Signal<Object> clearClicked = new Signal();
    public Signal<Event> retryClicked = new Signal();
    /**
     * Carries the adapter position of a swiped row and is dispatched before the row leaves the
     * list.
     */
    public Signal<Integer> itemRemoved = new Signal();
    public Signal<Object> useCurrentClicked = new Signal();

    private boolean initialized;
    private TextView noResultsMessage;
    private View voiceButton;
    private LocationSearchEditText editor;
    private View clearButton;
    private ItemTouchHelper itemTouchHelper;
    private View suggestionsSection;
    private RecyclerView suggestionList;
    /**
     * Passed to the NativeBannerViewController created in showItems, so a change only affects
     * adapters built afterwards.
     */
    private boolean personalizedAdsEnabled;
    private View progressSection;
    private View separator;
    private View noResultsSection;
    private View backButton;
    private View errorSection;
    private TextView errorMessage;
    private ItemController itemController;
    /**
     * Starts as STATE_UNKNOWN, so the first setState(STATE_HIDDEN) in initViews is not skipped by
     * the equal-state check.
     */
    private int state = STATE_UNKNOWN;
    private View hintSection;
    /**
     * Hand-kept view of soft keyboard visibility. It is set by editor taps and the delayed show,
     * and cleared by the back key and forced hides.
     */
    private boolean keyboardShown;
    private View useCurrentButton;
    private boolean voiceEnabled;
    /**
     * True only while requestEditorFocus runs, so the focus listener ignores focus changes raised
     * during that call.
     */
    private boolean focusSuppressed;

    public LocationSearchView(Context context) {
        this(context, null, 0);
    }

    public LocationSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationSearchView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    public void initViews() {
        initialized = true;
        itemController = new ItemController();

        separator = findViewById(R.id.separator);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Returning true marks touches that reach this layout as handled, so they are not passed
        // on to views beneath it.
        setOnTouchListener((View v, MotionEvent e) -> {
            log("onTouch: intercepting");
            //stop passing touch to children
            return true;
        });

        hintSection = findViewById(R.id.hint_section);

        editor = findViewById(R.id.editor);
        setDefaultHint();
        editor.setOnEditTextImeBackListener(new LocationSearchEditText.ImeBackListener() {
            @Override
            public void onImeBack(LocationSearchEditText ctrl, String text) {
                // The back key closes a shown keyboard, so only the flag is cleared here and
                // hideKeyboard is not called.
                keyboardShown = false;
            }
        });

        editor.setOnClickListener(v -> {
            // A tap on the field brings the keyboard up, so the flag is set without calling
            // showKeyboard.
            keyboardShown = true;
        });
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text swaps the voice button for the clear button, and empty text
                // brings the voice button back when voice is enabled. Any edit hides the hint and
                // forwards the full text.
                if (s.length() > 0) {
                    showClearButton();
                } else {
                    showVoiceButton();
                }
                hintSection.setVisibility(GONE);
                textChanged.dispatch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editor.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                // The trimmed text is submitted, so listeners never see leading or trailing
                // spaces, and a null Editable becomes an empty string. Returning true marks the
                // search action as handled.
                String value = editor.getText() == null ? "" : editor.getText().toString().trim();
                submitted.dispatch(value);
                return true;
            }
            return false;
        });


        editor.setOnFocusChangeListener((v, hasFocus) -> {
            // While focusSuppressed is set, the focus change is ignored entirely.
            if (focusSuppressed) {
                return;
            }

            // Gaining focus shows the keyboard only if it is not already counted as shown. Every
            // other case calls hideKeyboard(false), which by itself only logs, because only forced
            // hides act.
            if (hasFocus && !keyboardShown) {
                showKeyboard();
            } else {
                hideKeyboard(false);
            }

        });

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> {
            backClicked.dispatch(null);
        });
        // Mirrors the back arrow horizontally for right-to-left layouts.
        if (getContext().getResources().getBoolean(R.bool.is_rtl)) {
            backButton.setRotationY(180);
        }

        voiceButton = findViewById(R.id.voice_button);
        voiceButton.setOnClickListener(v -> voiceClicked.dispatch(null));

        clearButton = findViewById(R.id.clear_button);
        clearButton.setOnClickListener(v -> {
            clearSearch();
        });

        //suggestion items
        suggestionsSection = findViewById(R.id.suggestions_section);
        // The button is looked up inside the suggestion section and later cast to MaterialButton,
        // so the layout must use one there or the cast throws.
        Button useCurrentButton = suggestionsSection.findViewById(R.id.button);
        // Labels are fetched from LocaleManager once, during initViews.
        useCurrentButton.setText(LocaleManager.getString("Use current location"));
        useCurrentButton.setOnClickListener(v -> {
            this.useCurrentClicked.dispatchNull();
        });
        this.useCurrentButton = useCurrentButton;
        MaterialButton useCurrentMaterialButton = (MaterialButton) useCurrentButton;
        useCurrentMaterialButton.setIconPadding(getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin));

        suggestionList = findViewById(R.id.suggestion_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        suggestionList.setLayoutManager(linearLayoutManager);

        // Swipes in either horizontal direction are allowed; drag-to-reorder is not, since the
        // drag flags are 0 and onMove returns false.
        ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Holders without draggable get zero flags. Only rows SearchAdapter marks as dirty
                // are created draggable, so only those can be swiped.
                BaseViewHolder baseViewHolder = (BaseViewHolder)viewHolder;
                if (!baseViewHolder.draggable) {
                    return 0;
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position can be stale or NO_POSITION (-1). An out-of-range value throws when
                // Debug2.enabled is set and is otherwise only reported, leaving the list as it is.
                // Example: index 5 with 5 items fails, because the last valid index is 4.
                int index = viewHolder.getAdapterPosition();
                SearchAdapter adapter = (SearchAdapter) suggestionList.getAdapter();
                List<OrganizerItemState> items = adapter.getItems();
                if (index < 0 || index > items.size() - 1) {
                    String message = String.format("Removing item that does NOT exist anymore: %d count %d", index, items.size());
                    if (Debug2.enabled) {
                        throw new RuntimeException(message);
                    } else {
                        DebugLog.analyticsAssertLabeled("Recent remove problem", message);
                        //fail silently and do nothing
                        return;
                    }
                }
                // Listeners get the index while the item is still in the list, so they can look it
                // up through getItems. Then the adapter's own list is changed in place and the row
                // is animated out.
                itemRemoved.dispatch(index);

                items.remove(index);
                adapter.notifyItemRemoved(index);
            }
        };
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(suggestionList);

        //when the recycler view is scrolled
        suggestionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a user drag hides the keyboard, and only when it is counted as shown;
                // settling scrolls are ignored.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    return;
                }
                if (!keyboardShown) {
                    return;
                }
                //hide keyboard if it is shown
                hideKeyboard(true);
            }
        });

        progressSection = findViewById(R.id.progress_section);

        //error section
        errorSection = findViewById(R.id.error_section);
        Button retryButton = findViewById(R.id.retry_button);
        retryButton.setText(LocaleManager.getString("Retry"));
        retryButton.setOnClickListener(v -> {
            this.retryClicked.dispatch(null);
        });

        errorMessage = findViewById(R.id.erro_message);
        errorMessage.setText(LocaleManager.getString("Error"));

        noResultsSection = findViewById(R.id.no_results_section);
        noResultsMessage = noResultsSection.findViewById(R.id.message);

        //current state
        setState(STATE_HIDDEN);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * All result sections are hidden.
     */
    public static final int STATE_HIDDEN = 0;

    /**
     * Progress section is shown.
     */
    public static final int STATE_PROGRESS = 1;

    /**
     * Error section is shown instead of suggestions.
     */
    public static final int STATE_ERROR = 2;

    /**
     * Displayed when there are no results.
     */
    public static final int STATE_NO_RESULTS = 3;

    /**
     * Editor hint is set to "Home", the item list is reset and the use current location button is shown.
     */
    public static final int STATE_HOME_LOCATION = 4;
    public static final int STATE_UNKNOWN = -1;

    /**
     * Only the use current location button is shown.
     */
    public static final int STATE_HOME_LOCATION_GPS = 5;

    /**
     * Returns early when the state is unchanged, so repeating a state does not re-apply
     * visibilities. The four result states show at most one section each and hide the hint and the
     * use-current button. The two home states only add to what is already visible. Values not
     * listed throw IllegalArgumentException.
     */
    public void setState(int newState) {
        log("setSubscriptionState: current=%d, new=%d", this.state, newState);
        CoreUtils.clearPending();
        CoreUtils.assertFalse(newState == STATE_UNKNOWN, "Invalid state");
        if (state == newState) {
            return;
        }

        switch (newState) {
            case STATE_HIDDEN: {
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                hintSection.setVisibility(GONE);
                separator.setVisibility(GONE);
                useCurrentButton.setVisibility(GONE);
                break;
            }
            case STATE_PROGRESS: {
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(VISIBLE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                hintSection.setVisibility(GONE);
                separator.setVisibility(VISIBLE);
                useCurrentButton.setVisibility(GONE);

                break;
            }
            case STATE_ERROR: {
                errorSection.setVisibility(VISIBLE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                hintSection.setVisibility(GONE);
                separator.setVisibility(VISIBLE);
                useCurrentButton.setVisibility(GONE);
                break;
            }
            case STATE_NO_RESULTS: {
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(VISIBLE);
                suggestionsSection.setVisibility(GONE);
                hintSection.setVisibility(GONE);
                separator.setVisibility(VISIBLE);
                useCurrentButton.setVisibility(GONE);
                break;
            }
            case STATE_HOME_LOCATION: {
                setEditorHint(LocaleManager.getString("Home"));
                // Replaces the adapter with a new empty one and makes the suggestion section and
                // separator visible before the button is shown.
                showItems(Collections.emptyList(), true);
                useCurrentButton.setVisibility(VISIBLE);
                break;
            }
            case STATE_HOME_LOCATION_GPS: {
                useCurrentButton.setVisibility(VISIBLE);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown state " + newState);
            }
        }

        this.state = newState;

    }

    /**
     * Returns the first item whose selected flag is set, searching the read-only view from
     * getItems. The anonymous Condition reads each candidate through its item field.
     */
    public OrganizerItemState getHomeItem() {
        return CollectionUtil.find(getItems(), new CollectionUtil.Condition<OrganizerItemState>() {
            @Override
            protected boolean condition() {
                return item.selected;
            }
        });
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public ItemController getItemController() {
        return itemController;
    }

    /**
     * Returns an empty list when no adapter exists yet. Otherwise it returns a read-only view over
     * the adapter's live list, which later swipes and replaceItem calls change.
     */
    public List<OrganizerItemState> getItems() {
        SearchAdapter adapter = (SearchAdapter)suggestionList.getAdapter();
        if (adapter == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(adapter.getItems());
    }

    /**
     * Stores the flag read by later button swaps and applies it to the voice button at once.
     */
    public void setVoiceEnabled(boolean value) {
        CoreUtils.clearPending();

        voiceEnabled = value;
        voiceButton.setVisibility(voiceEnabled ? VISIBLE : GONE);
    }

    public int getState() {
        return state;
    }

    /**
     * Forces the keyboard down before the text is cleared. Clearing the text runs the text
     * watcher, so textChanged listeners are called.
     */
    public void reset() {
        CoreUtils.clearPending();
        hideKeyboard(true);
        editor.setText("");
        setState(STATE_HIDDEN);
        // These explicit hides matter when the state is already HIDDEN, because setState then
        // returns without touching the views, while showItems may have made the suggestions
        // visible.
        suggestionsSection.setVisibility(GONE);
        separator.setVisibility(GONE);
        updateVoiceButton();
    }

    public void setDefaultHint() {
        editor.setHint(LocaleManager.getString("Location Search"));
    }

    public void showKeyboard() {
        CoreUtils.clearPending();
        DebugLog.logDebug("LocationSearchView", "showKeyboard:");
        // The keyboard is requested 100 ms later and only then counted as shown, so keyboardShown
        // stays false during that delay.
        editor.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            keyboardShown = true;
        }, 100);
    }

    /**
     * Acts only when force is true and the keyboard is counted as shown. Clearing focus first runs
     * the focus listener, whose non-forced hide does nothing.
     */
    public void hideKeyboard(boolean force) {
        DebugLog.logDebugFormat("LocationSearchView", "hideKeyboard: force=%b", force);
        if (force && keyboardShown) {
            editor.clearFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            keyboardShown = false;
        }
    }

    public void setEditorHint(String text) {
        editor.setHint(text);
    }

    public void setPersonalizedAdsEnabled(boolean personalizedAdsEnabled) {
        this.personalizedAdsEnabled = personalizedAdsEnabled;
    }

    public void hideSuggestions() {
        CoreUtils.clearPending();
        suggestionsSection.setVisibility(GONE);
    }

    /**
     * Needs an adapter, since it reads the adapter's list directly. Returns true only when the
     * first row is the selected one.
     */
    public boolean isFirstItemHome() {
        SearchAdapter adapter = (SearchAdapter) suggestionList.getAdapter();
        if (adapter.getItems().isEmpty()) {
            return false;
        }
        return adapter.getItems().get(0).selected;
    }

    /**
     * Sets the message before switching state. If the state is already NO_RESULTS, only the text
     * changes.
     */
    public void showNoResults(String message) {
        CoreUtils.clearPending();

        noResultsMessage.setText(message);
        setState(STATE_NO_RESULTS);
    }

    public void showHint(String text) {
        // The hint stays until the next edit, because the text watcher hides it on every change.
        hintSection.setVisibility(VISIBLE);
        ((TextView)hintSection.findViewById(R.id.hint)).setText(text);
    }

    /**
     * Hides the results, then empties the field. Emptying runs the text watcher, so textChanged
     * fires with an empty string before clearClicked.
     */
    public void clearSearch() {
        setState(LocationSearchView.STATE_HIDDEN);
        resetEditor();
        clearClicked.dispatch(null);
    }

    /**
     * Stops the banners of bound rows first, then removes subscribers from every public signal and
     * from the item controller. The adapter and its items remain.
     */
    public void clearEvents() {
        if (suggestionList.getAdapter() instanceof SearchAdapter) {
            ((SearchAdapter) suggestionList.getAdapter()).stopBanners();
        }
        this.useCurrentClicked.removeAll();
        this.backClicked.removeAll();
        this.clearClicked.removeAll();
        this.textChanged.removeAll();
        this.submitted.removeAll();
        this.voiceClicked.removeAll();
        this.retryClicked.removeAll();
        this.itemRemoved.removeAll();
        itemController.clearAll();
    }

    /**
     * Runs the text watcher, so textChanged fires with the given text.
     */
    public void setText(String text) {
        CoreUtils.clearPending();

        editor.setText(text);
        //move cursor to the end
        if (text.length() > 0) {
            editor.setSelection(editor.getText().length());
        }
    }

    /**
     * The flag is reset right after requestFocus returns, so passing true moves focus without the
     * focus listener showing or hiding the keyboard.
     */
    public void requestEditorFocus(boolean focusSuppressed) {
        this.focusSuppressed = focusSuppressed;
        CoreUtils.clearPending();

        editor.requestFocus();
        this.focusSuppressed = false;
    }

    /**
     * Writes straight into the adapter's list and refreshes only that row. The index must lie
     * within the list.
     */
    public void replaceItem(int index, OrganizerItemState item) {
        CoreUtils.clearPending();

        ((SearchAdapter)suggestionList.getAdapter()).getItems().set(index, item);
        suggestionList.getAdapter().notifyItemChanged(index);
    }

    /**
     * Needs an adapter; redraws one row after its item state was changed in place.
     */
    public void notifyItemChanged(int index) {
        CoreUtils.clearPending();

        suggestionList.getAdapter().notifyItemChanged(index);
    }

    /**
     * An existing adapter is kept unless reset is true, so with reset false the items argument is
     * not used. A new adapter gets its own NativeBannerViewController built with the current
     * personalized-ads setting.
     */
    public void showItems(List<OrganizerItemState> items, boolean reset) {
        CoreUtils.clearPending();
        if (suggestionList.getAdapter() == null || reset) {
            SearchAdapter adapter = new SearchAdapter(itemController, items, new NativeBannerViewController(personalizedAdsEnabled));
            suggestionList.setAdapter(adapter);
        }
        suggestionsSection.setVisibility(VISIBLE);
        separator.setVisibility(VISIBLE);
    }

    /**
     * Sets the text before switching state, so a repeated error only updates the message.
     */
    public void showError(String text) {
        CoreUtils.clearPending();

        errorMessage.setText(text);
        setState(LocationSearchView.STATE_ERROR);
    }

    /**
     * Swaps the adapter's list but sends no change notification itself, and needs an adapter to
     * exist.
     */
    public void setItems(List<OrganizerItemState> items) {
        CoreUtils.clearPending();

        ((SearchAdapter)suggestionList.getAdapter()).setItems(items);
    }

    /**
     * Only tells the list that a row moved; the adapter's items must already be in their new
     * order.
     */
    public void moveItem(int from, int to) {
        CoreUtils.clearPending();
        suggestionList.getAdapter().notifyItemMoved(from, to);
    }

    private void updateVoiceButton() {
        voiceButton.setVisibility(voiceEnabled ? VISIBLE : GONE);
        clearButton.setVisibility(GONE);
    }


    private void resetEditor() {
        updateVoiceButton();
        editor.setText("");
    }


    private void showClearButton() {
        voiceButton.setVisibility(GONE);
        clearButton.setVisibility(VISIBLE);
    }

    private void showVoiceButton() {
        voiceButton.setVisibility(voiceEnabled ? VISIBLE : GONE);
        clearButton.setVisibility(GONE);
    }


    private void log(String message, Object... argv) {
    }
}
