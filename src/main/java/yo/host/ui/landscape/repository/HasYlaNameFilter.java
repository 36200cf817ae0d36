/*
 * Filename filter accepting names that end in "yla", case-sensitively, used to detect legacy
 * landscape files.
 */
package yo.host.ui.landscape.repository;

import java.io.File;
import java.io.FilenameFilter;

import kotlin.text.StringsKt;

final class HasYlaNameFilter implements FilenameFilter {
    public static final HasYlaNameFilter YLA_FILTER = new HasYlaNameFilter();

    @Override
    public boolean accept(File dir, String name) {
        // No dot is required, so "fooyla" passes too.
        return StringsKt.endsWith(name, "yla", false);
    }
}
