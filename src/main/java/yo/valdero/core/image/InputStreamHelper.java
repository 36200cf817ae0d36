/*
 * Opens an InputStream for a URI by dispatching on its scheme. File-like schemes are read from the
 * URI path, content URIs go through the context's ContentResolver, and http or https go through a
 * network stream helper. The instance method only forwards to the static one with the stored
 * context. Several failure paths return null instead of throwing, so callers must check the
 * result.
 */
package yo.valdero.core.image;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import app.valdero.utils.AppLog;

import app.net.OkHttpUtil;

import rs.lib.core.ErrorLogger;

import yo.host.options.GeneralOptions;

public class InputStreamHelper {
    private Context context;

    public InputStreamHelper(Context context)
    {
        this.context = context;
    }

    public InputStream openInputStream(Uri uri) throws FileNotFoundException {
        return openInputStream(context, uri);
    }

    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        InputStream inputStream = null;

        // A URI with no scheme is treated as a bare file path and opened directly.
        if (uri.getScheme() == null) {
            AppLog.debug("InputStreamHelper", "getInputStream: uri scheme null!!!");
            return new FileInputStream(uri.getPath());
        }

        switch (uri.getScheme()){
            case "file":
            // Both file and the scheme listed with it are read straight from the URI path, not
            // through the resolver.
            case "yowindow":
                inputStream = new FileInputStream(uri.getPath());
                break;
            case "content":
                try {
                    inputStream = context.getContentResolver().openInputStream(uri); // file or similar
                }
                catch (SecurityException e)
                {
                    // A permission failure is logged and swallowed, leaving inputStream null for
                    // the caller to handle.
                    AppLog.debug("InputStreamHelper", "getInputStream: error opening stream: %s", e);
                    e.printStackTrace();
                }
                catch (IllegalStateException e)
                {
                    // On IllegalStateException the failure is reported, and the same URI is
                    // retried through the network opener.
                    ErrorLogger.logException(e);
                    // continue with the remote stream loader
                    inputStream = OkHttpUtil.openStream(uri);
                }
                catch (IllegalArgumentException e)
                {
                    // On Android 10 and later the failure is reported with the stored folder URI
                    // and the document URI, and null is returned. On older versions the exception
                    // propagates to the caller.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        Uri yoWindowFolder = GeneralOptions.getOptionUri("storageYoWindowFolder");
                        ErrorLogger.putValue("storageYoWindowFolder", (yoWindowFolder != null) ? yoWindowFolder.toString() : "");
                        ErrorLogger.putValue("documentUri", uri.toString());

                        ErrorLogger.logException(e);
                    }
                    else // OS version below 29
                        throw e;
                }
                break;
            case "http":
            case "https":
                inputStream = OkHttpUtil.openStream(uri);
                break;
            // An unsupported scheme is only logged, so the method returns null.
            default:
                AppLog.debug("InputStreamHelper", "getInputStream: unsupported scheme %s", uri.getScheme());
                break;
        }

        return inputStream;
    }
}
