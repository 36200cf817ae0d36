/*
 * Shows weather details as swipeable pages: a temperature line tops the first page and named
 * detail lines flow after it, spilling onto further pages that a swipe controller scrolls
 * sideways. Lines are built on demand from a name-to-class table and cached by name until
 * disposal. Model, unit and locale events refresh the attached lines, while doLayout places each
 * visible line, reusing, adding or dropping pages to fit. doInit creates the temperature line that
 * updates and layout rely on.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.events.ValueEvent;
import app.text.layout.StyledTextField;
import app.units.UnitManager;

import rs.lib.core.GlRunnable;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class ClassicInspector extends Inspector {
	public static final float HGAP = 4;
	public static final float WIDTH = 275;
	public static final int FONT_COLOR = 0xffffff;
	/**
	 * Line order off desktop; doLayout switches to myTvItems when DisplayInfo.isDesktop is set.
	 * Every entry must be a key of ourNameToPartClass.
	 */
	private static String[] myFlowItemsModel = new String[] {
			"description",
			"wind",
			"feelsLike",
			"pressure",
			"water",
			"humidity",
			"uvIndex",
			"visibility",
			"dewPoint",
			"updateTime",
			"provider",
			"sunRiseSet",
			"dayLength",
			"moonPhase",
	};

	private TemperatureLine myTemperaturePart;

	private static String[] myTvItems = new String[] {
			"description",
			"wind",
			"feelsLike",
			"water",
			"pressure",
			"humidity",
			"forecastProvider",
	};

	private static final int HEADER_ROW_COUNT = 2;

	public static final float GAP = 8;

	public static final String FONT_NAME = "medium";

	public FontSpec fontStyle;
	public FontSpec smallFontStyle;
	public FontSpec temperatureFontStyle;

	public int fontColor = FONT_COLOR;
	private UiControl myMainPage;

	private TabletInspectorLine myLocationPart;

	/**
	 * Maps each line name to the class createPart instantiates by reflection, so every class needs
	 * an accessible no-argument constructor.
	 */
	private static Map<String, Class<?>> ourNameToPartClass = new HashMap<String, Class<?>>();

	static {
		ourNameToPartClass.put("location", LocationLine.class);
		ourNameToPartClass.put("wind", WindLine.class);
		ourNameToPartClass.put("description", DescriptionLine.class);
		ourNameToPartClass.put("feelsLike", FeelsLikeLine.class);
		ourNameToPartClass.put("pressure", PressureLine.class);
		ourNameToPartClass.put("humidity", HumidityLine.class);
		ourNameToPartClass.put("water", WaterLine.class);
		ourNameToPartClass.put("uvIndex", UvIndexLine.class);
		ourNameToPartClass.put("visibility", VisibilityLine.class);
		ourNameToPartClass.put("dewPoint", DewPointLine.class);
		ourNameToPartClass.put("updateTime", UpdateTimeLine.class);
		ourNameToPartClass.put("provider", ProviderLine.class);
		ourNameToPartClass.put("sunRiseSet", SunRiseSetLine.class);
		ourNameToPartClass.put("dayLength", DayLengthLine.class);
		ourNameToPartClass.put("moonPhase", MoonPhaseLine.class);
		ourNameToPartClass.put("forecastProvider", ForecastProviderLine.class);

	}

	private Map<String, TabletInspectorLine> myNameToPart = new HashMap<String, TabletInspectorLine>();

	public ClassicInspector(MomentModel momentModel) {
		super(momentModel);
		this.name = "inspector";
		myFlowRowCount = 6;
		if(DisplayInfo.isDesktop) myFlowRowCount = 7;
	}

	private UiControl createMainPage() {
		UiControl result = new UiControl();
		myTemperaturePart = new TemperatureLine();
		myTemperaturePart.attach(this, result);
		return result;
	}

	/**
	 * A name missing from ourNameToPartClass leaves c null and fails with NullPointerException;
	 * reflection errors are rethrown unchecked.
	 */
	private TabletInspectorLine createPart(String name) {
		Class<?> c = ourNameToPartClass.get(name);
		try {
			return (TabletInspectorLine)c.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private void reflectScrollX(float x) {
		myScrolledContainer.setX((float)Math.floor(x));
	}

	/**
	 * Makes and caches a line on first request, so repeated layouts reuse the same line object and
	 * view.
	 */
	private TabletInspectorLine requestPart(String name) {
		TabletInspectorLine result = myNameToPart.get(name);
		if (result == null) {
			result = createPart(name);
			myNameToPart.put(name, result);
		}

		return result;
	}

	@Override
	protected TimeLabel doGetTimeLabel() {
		return null;
	}

	/**
	 * The provider line goes on the front page only when the current weather's last response came
	 * from provider id "owm"; this is rechecked here before every line is refreshed.
	 */
	private void totalUpdate() {
		String providerId = myMomentModel.location.weather.current.getLastResponseProviderId();
		myIsProviderOnFrontPage = CoreUtils.areEqual(providerId, "owm");

		updateParts();
	}

	/**
	 * Only attached lines are refreshed, since a line is attached on its first layout; the
	 * temperature line is always refreshed.
	 */
	private void updateParts() {
		myTemperaturePart.update();

		for (Map.Entry<String, TabletInspectorLine> e : myNameToPart.entrySet()) {
			TabletInspectorLine part = e.getValue();
			if (!part.isAttached()) continue;
			part.update();
		}

		invalidate();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// Swipe listeners are removed before lines are detached and the cache cleared, and super
		// runs last.
		if(mySwipeController != null) {
			mySwipeController.cellChanged.remove(onSwipeIndexChange);
			mySwipeController.positionChanged.remove(onSwipeScrollX);
			mySwipeController.unbindMotion();
		}

		for (Map.Entry<String, TabletInspectorLine> e : myNameToPart.entrySet()) {
			TabletInspectorLine part = e.getValue();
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
	protected void doInit() {
		super.doInit();

		float s = getStage().getUiManager().getScale();

		LinearCellLayout linearFillLayout = (LinearCellLayout)myScrolledContainer.getLayout();
		linearFillLayout.setGap(8 * s);

		mySwipeController.positionChanged.add(onSwipeScrollX);
		mySwipeController.cellChanged.add(onSwipeIndexChange);
		mySwipeController.setCellsPerPage(1);
		mySwipeController.setEdgeOffset(0);

		myMainPage = createMainPage();
		myPages.add(myMainPage);
		myScrolledContainer.addChild(myMainPage);

		setWidth(WIDTH * s);
		myScrolledContainer.setMinHeight(100 * s);
	}

	/**
	 * A full delta or a location change runs totalUpdate, which also rechecks the provider;
	 * weather or day changes only refresh line contents.
	 */
	private Listener onMomentModelChange = new Listener<Event>() {
		@Override
		public void onEvent (Event e) {
			MomentModelDelta delta = (MomentModelDelta)((ValueEvent)e).value;
			if(delta.all || delta.location != null) {
				totalUpdate();
			}
			else {
				if(delta.all || delta.weather || delta.day) {
					updateParts();
				}
			}
		}
	};

	@Override
	public void invalidate() {
		super.invalidate();
		if(myScrolledContainer != null) {
			myScrolledContainer.invalidate();
		}
	}

	/**
	 * height is the running y: the location line when set and the temperature come first, then
	 * each visible flow line at x = hgap, or right-aligned under RTL. The page break is tested
	 * after a line is placed, so the first page holds myFlowRowCount - HEADER_ROW_COUNT + 1 lines,
	 * one more with the front-page provider, and later pages hold myFlowRowCount + 1; off desktop
	 * that is 5, or 6, then 7 per page.
	 */
	@Override
	protected void doLayout() {
		if (mySwipeController == null) return;
		float s = getStage().getUiManager().getScale();
		float hgap = HGAP * s;
		float pageVgap = 25 * s;
		float width = getWidth() - 16 * s;
		float height = 0;
		int currentPageIndex = 0;

		float x;
		float y = HEADER_ROW_COUNT > 0 ? 0 : 0;

		// Truncated hgap, used as the vertical gap after each line; scale 1.5 gives hgap 6 and
		// padding 6, scale 1.3 gives 5.2 and 5.
		int padding = (int)hgap;
		if (myLocationPart != null) {
			DisplayObject view = myLocationPart.getView();
			view.setX(width / 2 - DisplayUtil.INSTANCE.getObjectWidth(view) / 2);
			view.setY(0);
			height = padding + DisplayUtil.INSTANCE.getObjectHeight(view) + y;
		}

		// position temperature text
		DisplayObject view = myTemperaturePart.getView();
		x = width / 2 - DisplayUtil.INSTANCE.getObjectWidth(view) / 2;
		y = height + (- 4 * s);
		if(view.parent == myMainPage) {
			view.setX((float)Math.floor(x));
			view.setY((float)Math.floor(y));
		}

		// Read back from the view's y, so it is right even when the temperature view was left in
		// place because it has another parent.
		height = view.getY() + DisplayUtil.INSTANCE.getObjectHeight(view);

		int rowsPerPage = myFlowRowCount - HEADER_ROW_COUNT;
		if (myIsProviderOnFrontPage) rowsPerPage += 1;
		int rowIndex = 0;
		float maxHeight = 0;

		TabletInspectorLine providerPart = requestPart("provider");
		boolean providerAdded = false;

		UiControl page = null;

		String[] itemsModel = myFlowItemsModel;
		if(DisplayInfo.isDesktop) {
			itemsModel = myTvItems;
		}
		int n = itemsModel.length;
		for (int i = 0; i < n; i++) {
			// True when the front page has reached its row budget while the provider belongs
			// there; the provider then fills that page's last row.
			boolean needsProvider = myIsProviderOnFrontPage && currentPageIndex == 0 && rowIndex == rowsPerPage;

			TabletInspectorLine part = requestPart(itemsModel[i]);

			// Elsewhere, the provider entry in the item list is skipped once the provider was
			// inserted, so it never shows twice.
			if (!needsProvider) {
				if (part == providerPart && providerAdded) continue;
			}
			else if (!providerAdded) {
				// insert the provider line here and revisit the current item on the next pass
				i--;
				part = providerPart;
				providerAdded = true;
			}

			// Pages from earlier layouts are reused by index; new ones are made only when the flow
			// runs past them.
			if (currentPageIndex < myPages.size()) {
				page = myPages.get(currentPageIndex);
			} else {
				page = new UiControl();
				myScrolledContainer.addChild(page);
				myPages.add(page);
			}

			if (!part.isAttached()) {
				part.attach(this, page);
			}

			view = part.getView();
			// Hidden lines get no position and take no row, so they don't count toward a page's
			// budget.
			if(view.isVisible()) {
				DisplayObjectContainer p = view.parent;
				if(p == null) {
					throw new RuntimeException("view.parent is null, view=" + view + ", part=" + part + ", attached=" + part.isAttached());
				}
				// A line may still sit on the page it had in an earlier layout, so it is moved to
				// the page it falls on now.
				if(p != page) {
					p.removeChild(view);
					page.addChild(view);
				}
				if ((view instanceof UiControl)) {
					((UiControl)view).validate();
				}
				if(!LocaleManager.isRtl) {
					view.setX((float)Math.floor(hgap));
				}
				else {
					view.setX((float)Math.floor(width - DisplayUtil.INSTANCE.getObjectWidth(view) - hgap));
				}
				view.setY(height);
				float bottom = height + (int)Math.max(0, DisplayUtil.INSTANCE.getObjectHeight(view));
				height = bottom + padding;
				// maxHeight is never reset per page, so the last page is later sized to the
				// greatest running height reached on any page.
				maxHeight = Math.max(maxHeight, height);

				// No page is opened after the final item, so a full last page leaves no empty page
				// behind it.
				boolean needNewPage = rowIndex == rowsPerPage && i < n - 1;
				if (needNewPage) {
					page.setSize(width, bottom);
					page.validate();
					rowIndex = 0;
					rowsPerPage = myFlowRowCount;
					currentPageIndex++;
					height = padding;
				}
				else {
					rowIndex++;
				}
			}
		}
		page.setSize(width, maxHeight);
		page.validate();

		// throw away other pages
		for (int i = currentPageIndex + 1, nn = myPages.size(); i < nn; i++) {
			page = myPages.get(i);
			myScrolledContainer.removeChild(page);
			if(myMainPage == page) {
				DebugLog.failWithStack("main page removed");
			}
			myPages.remove(i);
			i--;
			nn--;
		}

		mySwipeController.setCellCount(myPages.size());
		mySwipeController.setCellSpacing(pageVgap);
		mySwipeController.setCellSize(width);

		LinearCellLayout linearCellLayout = (LinearCellLayout)myScrolledContainer.getLayout();
		linearCellLayout.setCellSpacing(pageVgap);

		myScrolledContainer.invalidate();
		myScrolledContainer.validate();

		height = (int)myScrolledContainer.getHeight();

		if (myCrumbBar != null && myCrumbBar.parent != null) {
			myCrumbBar.setCount(myPages.size());
			myCrumbBar.setY(myScrolledContainer.getHeight());
			myCrumbBar.setWidth(getWidth());
			myCrumbBar.validate();
			height = (int)(height + myCrumbBar.getHeight());
		}

		// Clamps the current cell after pages were dropped; at cell 2 with only 2 pages left, it
		// goes to cell 1.
		if (mySwipeController.getCurrentCell() > myPages.size() - 1) {
			mySwipeController.goToCell(myPages.size() - 1);
		}

		if(allowClip) {
			myHelperRect.setX(0);
			myHelperRect.setY(0);
			myHelperRect.setWidth(getWidth());
			myHelperRect.setHeight(height);
			setClipRect(myHelperRect);
		}

		DisplayUtil.INSTANCE.setSize2(this.skin, getWidth(), height);
		setSizeInternal(getWidth(), height, false);
	}

	@Override
	protected void doSchemeChange() {
		myTemperaturePart.onSchemeChange();

		for (Map.Entry<String, TabletInspectorLine> e : myNameToPart.entrySet()) {
			TabletInspectorLine part = e.getValue();
			if (!part.isAttached()) continue;
			part.onSchemeChange();
		}
	}

	/**
	 * Listeners live only while on stage, and totalUpdate runs at once so the lines show current
	 * data on arrival.
	 */
	@Override
	protected void doStageAdded() {
		super.doStageAdded();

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
	 * Posted through the thread controller, so the refresh runs as a queued GlRunnable rather than
	 * inside the unit event dispatch.
	 */
	private Listener onUnitSystemChange = new Listener<Event>() {
		public void onEvent(Event e) {
			getThreadController().post(new GlRunnable() {
				public void run() {
					updateParts();
				}
			});
		}
	};

	private Listener onLocaleChange = new Listener<Event>() {
		public void onEvent(Event e) {
			getThreadController().post(new GlRunnable() {
				public void run() {
					updateParts();
				}
			});
		}
	};
	private Listener onSwipeScrollX = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			reflectScrollX(mySwipeController.getPosition());
		}
	};
	private Listener onSwipeIndexChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myCrumbBar != null) {
				myCrumbBar.setSelectedIndex(mySwipeController.getCurrentCell());
			}
			onPageChange.dispatch(null);
		}
	};
}
