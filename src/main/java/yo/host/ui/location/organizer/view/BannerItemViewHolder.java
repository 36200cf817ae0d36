/*
 * Connects banner rows of the search list to a native banner controller. bind reads the item's ad
 * id, keeps it in the holder and asks the controller to attach that ad to the row view. stop later
 * hands the id stored by the most recent bind back to the same controller. A static flag gates the
 * debug log written on each stop.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.core.DebugLog;

import yo.app.view.ads.NativeBannerViewController;

public final class BannerItemViewHolder extends BaseViewHolder<BannerItem> {
    private static boolean debugEnabled;
    private String bannerAdId;
    private final NativeBannerViewController bannerViewController;

    static {
        new Companion(null);
        // Debug logging is on for every instance from class load; log checks this flag before each
        // message.
        debugEnabled = true;
    }

    public BannerItemViewHolder(View view, NativeBannerViewController nativeBannerViewController) {
        super(view);
        this.bannerViewController = nativeBannerViewController;
    }

    @Override
    public void bind(int position, BannerItem bannerItem) {
        String bannerAdId = bannerItem.getBannerAdId();
        // A null ad id fails at once with IllegalStateException. The id is stored before the view
        // is bound, so stop can later name the same ad.
        if (bannerAdId != null) {
            this.bannerAdId = bannerAdId;

            NativeBannerViewController bannerViewController = this.bannerViewController;

            View view = this.itemView;
            bannerViewController.bindView(bannerAdId, view);
            return;
        }
        throw new IllegalStateException("Required value was null.");
    }

    public final void stop() {
        log("stop");
        NativeBannerViewController nativeBannerViewController = this.bannerViewController;
        // Uses the id kept by the last bind, not the current item's id.
        String str = this.bannerAdId;
        nativeBannerViewController.stop(str);
    }

    private final void log(String message) {
        // Prefixes each message with the holder's own string form, so log lines from different
        // rows can be told apart.
        if (debugEnabled) {
            DebugLog.logDebugFormatIfEnabled("BannerItemViewHolder", this + " : " + message, new Object[0]);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
