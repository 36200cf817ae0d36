/*
 * Only changes one RowHeaderPresenter option at construction; all header binding stays with the
 * leanback base class.
 */
package yo.tv.landscapes;

import androidx.leanback.widget.RowHeaderPresenter;

/**
 * Header of a landscape category row; rows without a header item take no room.
 */
public class LandscapeHeaderPresenter extends RowHeaderPresenter {
    public LandscapeHeaderPresenter() {
        setNullItemVisibilityGone(true);
    }
}
