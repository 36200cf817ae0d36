/*
 * Toggles the debug panel's visibility flag in LocationIdStore and writes it out through Options.
 * isOpen reads the same flag, so open and close do nothing when the flag already matches.
 */
package app.main.stage.screen;

import yo.host.options.LocationIdStore;
import yo.lib.model.repository.Options;

/**
 * Opens and closes the stage's debug panel. The panel's visibility is a debug option, so the
 * stage screen's debug panel controller follows the change.
 */
public class StageDebugController {
    public boolean isOpen() {
        return LocationIdStore.isDebugPanelVisible();
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    private void setOpen(boolean value) {
        if (isOpen() == value) {
            return;
        }
        LocationIdStore.setDebugPanelVisible(value);
        Options.getWrite().apply();
    }
}
