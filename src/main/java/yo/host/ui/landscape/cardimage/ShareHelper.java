/*
 * Builds an Android share chooser for a landscape. createShareBundle resolves the landscape to a
 * stream URI. createShareIntent copies that bundle into a SEND intent with a localized subject,
 * plain and HTML text and a custom MIME type, then wraps it in a chooser.
 */
package yo.host.ui.landscape.cardimage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

import rs.lib.mp.locale.LocaleManager;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class ShareHelper {

    public static final Bundle createShareBundle(Context context, LandscapeInfo landscapeInfo) {
        Bundle bundle = new Bundle();
        String localPath = landscapeInfo.getLocalPath();
        Uri uri = null;
        // A local path takes precedence over a content URI on the info.
        if (localPath != null) {
            File file = new File(localPath);
            // Below API 24 a plain file URI is used. From 24 on a content URI is made through the
            // FileProvider authority, because file URIs may not be passed to other apps there.
            uri = Build.VERSION.SDK_INT < 24 ? Uri.fromFile(file) : FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
        } else if (landscapeInfo.isContentUri()) {
            uri = landscapeInfo.getUri();
        }
        // With neither a local path nor a content URI the bundle stays empty, and the share intent
        // carries no stream.
        if (uri != null) {
            bundle.putParcelable("android.intent.extra.STREAM", uri);
        }
        return bundle;
    }

    public static final Intent createShareIntent(Bundle bundleWithStreams) {
        String chooserTitle = LocaleManager.getString("Share");
        String subject = LocaleManager.getString("YoWindow Weather") + " | " + LocaleManager.getString("Landscape");
        String text = LocaleManager.getString("YoWindow Weather app required to open the landscape.") + "\n" + LocaleManager.getString("Download YoWindow Weather") + " https://app-link.example/download\n";
        String htmlText = LocaleManager.getString("YoWindow Weather app required to open the landscape.") + "\n<br/><a href=\"https://app-link.example/download\">Download YoWindow Weather</a>\n<br/>";
        Intent intent = new Intent();
        // The stream extra from createShareBundle travels in this bundle, so the two methods are
        // meant to be called in sequence.
        intent.putExtras(bundleWithStreams);
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.setType("application/yowindow");
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.putExtra("android.intent.extra.HTML_TEXT", htmlText);
        // NEW_TASK is ORed into the flags already set rather than replacing them.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser titled with the localized "Share" is returned, with the SEND intent inside
        // it.
        return Intent.createChooser(intent, chooserTitle);
    }
}
