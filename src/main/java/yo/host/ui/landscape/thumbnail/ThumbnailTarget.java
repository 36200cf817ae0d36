/*
 * Lets the thumbnail loader cancel, show a resource, or run a Picasso request against one
 * destination.
 */
package yo.host.ui.landscape.thumbnail;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public interface ThumbnailTarget {
    void cancel();

    void showResource(int resId);

    void loadInto(RequestCreator request, Callback callback);
}
