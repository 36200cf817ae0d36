/*
 * Holds a banner ad id as a list item state, so the search list can show an ad row among location
 * rows.
 */
package yo.host.ui.location.organizer.view;

public final class BannerItem extends OrganizerItemState {
    private final String bannerAdId;

    public BannerItem(String bannerAdId) {
        super();
        this.bannerAdId = bannerAdId;
    }


    public final String getBannerAdId() {
        return this.bannerAdId;
    }
}
