/*
 * Deferred task that hands a map of old-to-new landscape URLs to the options migrator so saved
 * references follow the moved files.
 */
package yo.host.ui.landscape.repository;

import java.util.Map;

import yo.host.migration2.OptionsMigrator;

final class MigrationPostRunnable implements Runnable {
    final OptionsMigrator optionMigrator;
    final Map<String, String> urlReferences;

    @Override
    public void run() {
        optionMigrator.updateLandscapeReferences(urlReferences);
    }

    MigrationPostRunnable(OptionsMigrator optionsMigrator, Map<String, String> map) {
        optionMigrator = optionsMigrator;
        urlReferences = map;
    }
}
