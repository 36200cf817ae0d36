/*
 * Replaces DocumentsProvider's five-argument query with a call to the bundle-taking query on the
 * same provider object. The selection, its arguments and the sort order are packed with
 * ContentResolver.createSqlQueryBundle.
 */
package yo.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the binder's query of a documents provider under Robolectric (registered in
 * robolectric.properties): Robolectric's content resolver hands a provider the pre-Android-O
 * query, which a DocumentsProvider refuses; on a device the query arrives with its arguments in a
 * bundle, as here.
 */
@Implements(DocumentsProvider.class)
public class DocumentsProviderShadow {
    /**
     * Robolectric injects the provider instance this shadow belongs to.
     */
    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cancellation signal is null, so the query cannot be cancelled.
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
