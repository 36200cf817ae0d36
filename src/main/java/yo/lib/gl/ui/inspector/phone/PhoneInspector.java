/*
 * Lays out the phone-sized weather inspector: a front page headed by time, temperature and wind
 * parts, followed by a two-column flow of detail parts that spills onto extra swipeable pages.
 * Detail parts are created on demand by name through reflection, cached in myNameToPart, and
 * attached the first time doLayout places them. Header and detail parts are refreshed together by
 * updateParts when the moment model, unit system or locale changes. doInit builds the main page
 * and wires the swipe controller, and doStageAdded subscribes to model, unit and locale events.
 * doLayout positions every part, creates or drops pages, and sizes the crumb bar, clip rect and
 * skin.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.HashMap;
import java.util.Map;

import app.core.SystemContext;
import app.events.ValueEvent;
import app.text.layout.StyledTextField;
import app.units.UnitManager;

import rs.lib.gl.control.UiControl;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class PhoneInspector extends Inspector {
    private UiControl myMainPage;
    public static final int FONT_COLOR = 0xffffff;

    public PhoneInspector(MomentModel model) {
        super(model);
        this.name = "PhoneInspector";
        // Four rows per page; on the front page two of them are taken by the header
        // (HEADER_ROW_COUNT), leaving two flow rows.
        myFlowRowCount = 4;
    }

    /**
     * Parts read these fonts when they build their views: fontStyle through createSimpleTextField
     * and smallFontStyle in ProviderPart; this class never assigns them.
     */
    public FontSpec fontStyle;
    public FontSpec smallFontStyle;
    public FontSpec temperatureFontStyle;
    public FontSpec windFontStyle;
    public int fontColor = FONT_COLOR;
    /**
     * part models
     */
    private static String[] myFlowItemsModel = new String[] { 
        "description",
        "feelsLike", 
        "pressure", 
        "water", 
        "humidity", 
        "uvIndex",
        "visibility", 
        "dewPoint", 
        "updateTime", 
        "provider", 
        "sunRise", 
        "sunSet", 
        "dayLength",
        "moonPhase",
    };
    
    /**
     * Maps each flow item name to its part class, and createPart instantiates it through its
     * no-arg constructor; a name with no entry here makes createPart fail with a
     * NullPointerException.
     */
    private static Map<String, Class<?>> ourNameToPartClass = new HashMap();
    static {
        ourNameToPartClass.put("description", DescriptionPart.class);
        ourNameToPartClass.put("feelsLike", FeelsLikePart.class);
        ourNameToPartClass.put("pressure", PressurePart.class);
        ourNameToPartClass.put("humidity", HumidityPart.class);
        ourNameToPartClass.put("water", WaterPart.class);
        ourNameToPartClass.put("uvIndex", UvIndexPart.class);
        ourNameToPartClass.put("visibility", VisibilityPart.class);
        ourNameToPartClass.put("dewPoint", DewPointPart.class);
        ourNameToPartClass.put("updateTime", UpdateTimePart.class);
        ourNameToPartClass.put("provider", ProviderPart.class);
        ourNameToPartClass.put("sunRise", SunrisePart.class);
        ourNameToPartClass.put("sunSet", SunsetPart.class);
        ourNameToPartClass.put("dayLength", DayLengthPart.class);
        ourNameToPartClass.put("moonPhase", MoonPhasePart.class);
    }
    
    /**
     * Header rows on the front page, subtracted from myFlowRowCount to get the flow rows left
     * below the time, temperature and wind parts.
     */
    private static final int HEADER_ROW_COUNT = 2;
    /**
     * Cache of flow parts by name, filled by requestPart; each name yields one instance that is
     * reused across layouts until doBeforeChildrenDispose clears the map.
     */
    private Map<String, PhoneInspectorPart> myNameToPart = new HashMap();
    /**
     * Padding in unscaled units; every use multiplies it by the stage DPI scale.
     */
    public static final float HGAP = 4;
    /**
     * Set in createMainPage to 40 scaled pixels; front-page flow rows start at this y and the wind
     * part is given this height.
     */
    private int myHeaderHeight;
    private TemperaturePart myTemperaturePart;
    private TimePart myTimePart;
    private WindPart myWindPart;
    
    /**
     * A location change also re-evaluates whether the provider belongs on the front page, while
     * weather or day changes only refresh part contents.
     */
    private Listener onMomentModelChange = (event) -> {
        MomentModelDelta d = (MomentModelDelta)((ValueEvent)event).value;
        if (d.all || d.location != null) {
            totalUpdate();
            return;
        }
        
        if (d.all || d.weather || d.day) {
            updateParts();
        }
        
    };

    private Listener onUnitSystemChange = (event) -> {
        // The refresh is queued on the inspector's thread controller instead of running inside the
        // listener, so part updates happen on that thread.
        getThreadController().post(() -> {
                updateParts();
                return null;
            });
        
    };
    
    private Listener onLocaleChange = (event) -> {
        getThreadController().post(() -> {
            updateParts();
            return null;
        });
    };
    
    private Listener onSwipeScrollX = (event) -> {
        // Follows the swipe position, offset by the same scaled padding the layout puts at each
        // side, and floored to whole pixels.
        reflectScrollX(mySwipeController.getPosition());
    };
    

    private Listener onSwipeIndexChange = (event) -> {
        // Keeps the page indicator in step with the swiped page, then notifies onPageChange
        // listeners.
        if (myCrumbBar != null) {
            myCrumbBar.setSelectedIndex(mySwipeController.getCurrentCell());
        }        
        onPageChange.dispatch(null);
    };
    
    /**
     * Builds page 0 with the three header parts; it needs a stage for the DPI scale, so it runs
     * from doInit. Attaching runs each part's first update before its view is added to the page.
     */
    private UiControl createMainPage() {
        float scale = getStage().getUiManager().getDpiScale();
        UiControl page = new UiControl();
        myHeaderHeight = (int)(40 * scale); 
        myTimePart = new TimePart();
        myTimePart.attach(this, page);
        myTemperaturePart = new TemperaturePart();
        myTemperaturePart.attach(this, page);
        myWindPart = new WindPart();
        myWindPart.attach(this, page);
        return page;
    }


    /**
     * Checked reflection errors are rethrown unchecked, so doLayout, which reaches this through
     * requestPart, needs no handling.
     */
    private PhoneInspectorPart createPart(String name) {
        Class partClass = ourNameToPartClass.get(name);
        try {
            return (PhoneInspectorPart)partClass.newInstance();
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    private void reflectScrollX(float x) {
        float scale = this.getStage().getUiManager().getDpiScale();
        float pad = HGAP * scale;
        myScrolledContainer.setX((float)Math.floor(x + pad));
    }

    /**
     * The cache guarantees that the "provider" part fetched before the layout loop is the same
     * object the loop meets later by name.
     */
    private PhoneInspectorPart requestPart(String name) {
        
        PhoneInspectorPart part = myNameToPart.get(name);
        if (part == null) {
            part = createPart(name);
            myNameToPart.put(name, part);
        }
        return part;
    }

    /**
     * The provider gets a front-page cell only when the current weather's last response came from
     * provider id "owm"; doLayout reads this flag to add a front-page row.
     */
    private void totalUpdate() {
        myIsProviderOnFrontPage = CoreUtils.areEqual(myMomentModel.location.weather.current.getLastResponseProviderId(), "owm");
        updateParts();
    }
    
    /**
     * The time part is not refreshed here. Flow parts not yet attached by doLayout are skipped;
     * they get their first update when attached. invalidate schedules a relayout since text sizes
     * may have changed.
     */
    private void updateParts() {
        myTemperaturePart.update();
        myWindPart.update();
        for (Map.Entry<String, PhoneInspectorPart> entry: myNameToPart.entrySet()) {
            PhoneInspectorPart part = entry.getValue();
            if (!part.isAttached()) continue;
            part.update();
        }
        
        invalidate();
    }

    public StyledTextField createSimpleTextField() {
        return createSimpleTextField("");
    }
    
    @Override
    protected void doBeforeChildrenDispose() {
        if (mySwipeController != null) {
            mySwipeController.cellChanged.remove(onSwipeIndexChange);
            mySwipeController.positionChanged.remove(onSwipeScrollX);
            mySwipeController.unbindMotion();
        }
        
        for (Map.Entry<String, PhoneInspectorPart> entry: myNameToPart.entrySet()) {
            PhoneInspectorPart part = entry.getValue();
            if (!part.isAttached()) continue;
            part.detach();
        }
        myNameToPart.clear();        
        super.doBeforeChildrenDispose();
    }

    @Override
    protected StyledTextField doGetTemperatureTxt() {
        return (StyledTextField)myTemperaturePart.getView();
    }

    @Override
    protected TimeLabel doGetTimeLabel() {
        // The time part exists only after doInit has built the main page, so earlier callers get
        // null.
        if (myTimePart == null) return null; 
        return (TimeLabel)myTimePart.getView();
    }
    
    @Override
    protected void doInit() {
        super.doInit();
        float scale = this.getStage().getUiManager().getDpiScale();
        // The container's cell padding matches the scaled offset that reflectScrollX adds to the
        // scroll position.
        LinearCellLayout scrolledContainerLayout = (LinearCellLayout)myScrolledContainer.getLayoutAlgorithm();
        scrolledContainerLayout.setPadding(HGAP * scale);
        mySwipeController.positionChanged.add(onSwipeScrollX);
        mySwipeController.cellChanged.add(onSwipeIndexChange);
        // Starts on the front page and shows exactly one page per swipe cell, with no edge offset.
        mySwipeController.setCurrentCell(0);
        mySwipeController.setCellsPerPage(1);
        mySwipeController.setEdgeOffset(0f);

        // The main page becomes page 0; doLayout fills its flow rows and appends further pages
        // after it.
        myMainPage = createMainPage();
        myPages.add(myMainPage);
        myScrolledContainer.addChild(myMainPage);
    }

    @Override
    protected void doLayout() {
        
        // Layout needs the DPI scale and the main page, so it does nothing before a stage is set
        // and doInit has run.
        if (getStage() == null || myMainPage == null) return;
        
        float scale = getStage().getUiManager().getDpiScale();
        float pad = HGAP * scale;
        float cellSpacing = 10 * scale;
        // Content width of one page: the full width minus the scaled padding on both sides.
        float w = this.getWidth() - pad * 2;
        
        // The time label is 95 scaled pixels wide, widened to 120 when the clock is not in 24-hour
        // mode.
        float t = 95 * scale;
        if (!SystemContext.getInstance().getClock().is24Hour()) {
            t += 25 * scale;
        }
        
        float wt = t;
        DisplayUtil.instance.setSize2(myTimePart.getView(), wt, 37 * scale);
        myTimePart.getView().setX((float)Math.floor(0));
        myTimePart.getView().setY((float)Math.floor(0));
        
        float ww = 82 * scale;
        float temperatureY = 0;
        float windCellWidth = ww;
        float temperatureW = DisplayUtil.instance.getObjectWidth(myTemperaturePart.getView()); 
        DisplayUtil.instance.getObjectHeight(myTemperaturePart.getView()); 
        temperatureY -= 1 * pad;
        // Temperature is centred in the page width and raised by one padding; it is positioned
        // only while it is still a child of the main page.
        float temperatureX = w / 2 - temperatureW / 2;
        
        DisplayObject temperatureView = myTemperaturePart.getView();
        DisplayObjectContainer parent = temperatureView.parent;
        if (parent == myMainPage) {
            temperatureView.setX((float)Math.floor(temperatureX));
        
            temperatureView.setY((float)Math.floor(temperatureY));
        }
        
        // The wind part gets half of the width left after an 82-pixel scaled reserve, at header
        // height; it is validated first so its measured width can right-align it within w.
        DisplayUtil.instance.setSize2(myWindPart.getView(), (this.getWidth() - windCellWidth)/ 2, myHeaderHeight);
        DisplayUtil.instance.validateObject(myWindPart.getView());
        float windX = w - DisplayUtil.instance.getObjectWidth(myWindPart.getView());
        myWindPart.getView().setX((float)Math.floor(windX));
        myWindPart.getView().setY((float)Math.floor(0));

        float y = myHeaderHeight;
        int rowPad = (int)pad;
        // Flow rows on the front page: with myFlowRowCount 4 and two header rows this is 2, or 3
        // when the provider is shown on the front page.
        int rowCount = myFlowRowCount - HEADER_ROW_COUNT;
        int column = 0;

        if (myIsProviderOnFrontPage) {
            rowCount++;
        }
            
        // Fetched before the loop so the loop can recognise the provider both when it is moved to
        // the front page and when its own name comes up later in the list.
        PhoneInspectorPart providerPart = requestPart("provider");
        boolean providerAdded = false;
        UiControl page = null;
        int partsCount = myFlowItemsModel.length;
        int pageIndex = 0;
        int row = 0;
        int itemHeight = 0;
        float pageHeight = 0;
        
        for (int i = 0; i < partsCount; i++) {
            // the provider takes the last cell of the front page
            boolean isProviderTransfered = myIsProviderOnFrontPage && pageIndex == 0 && row == rowCount - 1 && column == 1;
            
            PhoneInspectorPart part =  requestPart(myFlowItemsModel[i]);
            // In the front page's last row, right column, the provider replaces the current item
            // and i is decremented so that item goes into the next cell; "provider" is skipped
            // when reached in list order. Example with rowCount 3 and all parts visible:
            // description through humidity fill five cells, the provider takes row 2 column 1, and
            // uvIndex opens the next page.
            if (isProviderTransfered) {
                if (!providerAdded) {
                    i--;
                    part = providerPart;
                    providerAdded = true;    
                }
                
            }
            else {
                if (part == providerPart && providerAdded) continue;
            }
            
            // Reuses the page already at this index, or appends a new one to both the scroll
            // container and the page list.
            if (pageIndex < myPages.size()) {
                page = myPages.get(pageIndex);
            }
            else {
                page = new UiControl();
                myScrolledContainer.addChild(page);
                myPages.add(page);
            }            

            // Parts are attached lazily on the first layout that reaches them, and attaching also
            // runs their first update.
            if (!part.isAttached()) {
                part.attach(this, page);
            }
            DisplayObject view = part.getView();
            // A hidden part takes no cell: the loop moves on without advancing column or row.
            if (!view.isVisible()) {
                continue;
            }
            
            DisplayObjectContainer parent2 = view.parent;
            // A part that sits on another page, because the flow shifted since the last layout, is
            // moved to the current page.
            if (parent2 != page) {
                parent2.removeChild(view);
                page.addChild(view);
            }
            
            if (view instanceof UiControl) {
                ((UiControl)view).validate();
            }
            // The left column is inset by the padding; the right column is right-aligned against w
            // minus the padding using the view's measured width, which is why it is validated just
            // before.
            if (column == 0) {
                view.setX((float)Math.floor(pad));
            }
            else {
                view.setX((float)Math.floor(w - DisplayUtil.instance.getObjectWidth(view) - pad));
            }
            
            view.setY(y);
            // Row height is the taller of the two cells; after the second column the page height
            // grows to the row's bottom and the next row starts one padding lower.
            itemHeight = (int)Math.max(itemHeight, DisplayUtil.instance.getObjectHeight(view));
            column++;
            if (column == 2) {
                row++;
                pageHeight = y + itemHeight;
                column = 0;
                itemHeight = 0;
                y = rowPad + pageHeight;
            }
            
            // A page ends when its rows are full and items remain, or when the next item is
            // "sunRise" and fewer than two cells are left, so "sunRise" and the following "sunSet"
            // start together on a page with room for both. Example: rowCount 4, row 3, column 1
            // leaves 8 - 7 = 1 cell, so a new page begins.
            boolean ww2 = (row == rowCount && i + 1 < partsCount) || (CoreUtils.areEqual(i + 1 < myFlowItemsModel.length ? myFlowItemsModel[i + 1] : null, "sunRise") && rowCount * 2 - (row * 2 + column) < 2);
            if (ww2) {
                // The finished page is sized to its content; later pages have no header, so they
                // use all myFlowRowCount rows and start one padding from the top.
                page.setSize(w, pageHeight);
                page.validate();
                y = rowPad;
                rowCount = myFlowRowCount;
                pageIndex++;
                column = 0;
                row = 0;
                pageHeight = 0;
            }
        }
        
       
        // The page the loop ended on is sized to include the row in progress. Pages past it, left
        // over from a layout that needed more pages, are removed, with m and n stepped back after
        // each removal so indices stay aligned.
        page.setSize(w, y + itemHeight);
        page.validate();
        for (int m = pageIndex + 1, n = myPages.size(); m < n; m++) {
            UiControl p = myPages.get(m);            
            myScrolledContainer.removeChild(p);
            myPages.remove(m);
            m--;n--;
        }
        
        // The layout and the swipe controller get the same cell spacing, and the cell count is set
        // only after pages have been added or removed.
        LinearCellLayout linearCellLayout = (LinearCellLayout)myScrolledContainer.getLayoutAlgorithm();
        linearCellLayout.setSpacing(cellSpacing);
        mySwipeController.setCellSpacing(cellSpacing);
        mySwipeController.setCellSize(getWidth() - pad * 2);
        myScrolledContainer.invalidate();

        mySwipeController.setCellCount(myPages.size());
        myScrolledContainer.validate();

        // The inspector's height follows the front page only, plus one padding; without an
        // attached crumb bar another padding is added, otherwise the bar is placed below the page.
        int height = (int)(myPages.get(0).getHeight() + pad);
        if (myCrumbBar == null || myCrumbBar.parent == null) {
            height = (int)(height + pad);
        }
        else {
            myCrumbBar.setCount(myPages.size());
            myCrumbBar.setWidth(getWidth());
            myCrumbBar.validate();
            float crumbPos = height;
            int crumbHeight = (int)myCrumbBar.getHeight();
            // With the provider on the front page the bar overlaps the page by 80% of its height
            // and only the remaining 20% is added: a 20-pixel bar moves up 16 and adds 4.
            if (myIsProviderOnFrontPage) {
                crumbPos -= crumbHeight * 0.8f;
                crumbHeight = (int)(crumbHeight - (crumbHeight * 0.8f));
            }
            
            myCrumbBar.setY(crumbPos);
            height += crumbHeight;
        }
        
        // When pages were removed, the current cell is pulled back to the last remaining page.
        if (mySwipeController.getCurrentCell() > myPages.size() - 1) {
            mySwipeController.goToCell(myPages.size() - 1);
        }

        // Clipping, when enabled, covers the full width and the computed height.
        if (allowClip) {
            myHelperRect.setX(0);
            myHelperRect.setY(0);
            myHelperRect.setWidth(getWidth());
            myHelperRect.setHeight(height);
            setClipRect(myHelperRect);
        }

        // The skin and the inspector take the computed height while keeping the current width.
        DisplayUtil.instance.setSize2(skin, getWidth(), height);
        setSizeInternal(getWidth(), height, false);
    }
    
    @Override
    protected void doSchemeChange() {
        // Header parts are notified directly; flow parts only when attached.
        myTemperaturePart.onSchemeChange();
        myWindPart.onSchemeChange();
        for (Map.Entry<String, PhoneInspectorPart> entry: myNameToPart.entrySet()) {
            PhoneInspectorPart part = entry.getValue();
            if (!part.isAttached()) continue;
            part.onSchemeChange();
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Subscribing and then calling totalUpdate makes the parts match the current model, units
        // and locale as soon as the inspector is on a stage; doStageRemoved removes the same three
        // listeners.
        myMomentModel.onChange.add(onMomentModelChange);
        UnitManager.getInstance().dispatcher.add(onUnitSystemChange);
        LocaleManager.onChanged.add(onLocaleChange);
        totalUpdate();
    }
    
    @Override
    protected void doStageRemoved() {
        myMomentModel.onChange.remove(onMomentModelChange);
        UnitManager.getInstance().dispatcher.remove(onUnitSystemChange);
        LocaleManager.onChanged.remove(onLocaleChange);
        super.doStageRemoved();
    }

    /**
     * Builds a text field in the inspector's fontStyle and fontColor, which parts use for their
     * labels.
     */
    public StyledTextField createSimpleTextField(String text) {
        StyledTextField textField = new StyledTextField(fontStyle);
        textField.setColor(fontColor);
        return textField;
    }
    
}
