/*
 * Builds the screen header and the controllers attached to it. buildHeader creates and initialises
 * the label, stores it, and then creates the location, guide and press-handler controllers in that
 * order; the last two receive this builder and can reach the earlier objects through its getters.
 * disposeControllers disposes whichever controllers were created.
 */
package app.stage.screen;

import app.main.AppController;

public class HeaderBuilder {
    public int padding = 14;
    private AppController appContext;
    private GuideManager weatherController;
    private PressHandlerSetup infoController;
    private HeaderLocationController locationController;
    private ScaledLabel header;

    public HeaderBuilder(AppController appContext) {
        this.appContext = appContext;
    }

    /**
     * The header and location controller are stored before GuideManager and PressHandlerSetup are
     * constructed, so the getters already return them when those controllers run setup and init.
     */
    public ScaledLabel buildHeader() {
        ScaledLabel header = new ScaledLabel(appContext);
        header.init();
        this.header = header;
        locationController = new HeaderLocationController(appContext, header);
        // The location button goes into the header-content slot, which is drawn behind the label's
        // buttons.
        header.setHeaderContent(locationController.getButton());
        weatherController = new GuideManager(this);
        weatherController.setup();
        infoController = new PressHandlerSetup(this);
        infoController.init();
        return header;
    }

    /**
     * Each controller is checked for null, so this is safe to call before buildHeader has run.
     */
    public void disposeControllers() {
        if (locationController != null) locationController.dispose();
        if (weatherController != null) weatherController.dispose();
        if (infoController != null) infoController.dispose();
    }

    public AppController getAppContext() {
        return appContext;
    }

    public GuideManager getWeatherController() {
        return weatherController;
    }

    public HeaderLocationController getLocationController() {
        return locationController;
    }

    public ScaledLabel getHeader() {
        return header;
    }

    /**
     * Builds the header only on the first call; later calls return the same label.
     */
    public ScaledLabel getOrCreateHeader() {
        if (header == null) {
            header = buildHeader();
        }
        return header;
    }
}
