/*
 * Filename filter selecting the legacy files that migrate moves, using the same "yla" suffix test.
 */
package yo.host.ui.landscape.repository;

import java.io.File;
import java.io.FilenameFilter;

import kotlin.text.StringsKt;

final class IsYlaFileFilter implements FilenameFilter {
    public static final IsYlaFileFilter INSTANCE = new IsYlaFileFilter();

    @Override
    public boolean accept(File dir, String name) {
        // Case-sensitive: "a.YLA" is rejected.
        return StringsKt.endsWith(name, "yla", false);
    }
}
