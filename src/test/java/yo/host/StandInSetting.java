package yo.host;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import rs.lib.core.Debug2;
import server.StandInServer;

/**
 * For tests that run the manifest's Application: starts the stand-in server and points the app at
 * it through its server address setting, the stored debug.serverUrl option that the host reads
 * (with Debug2.useBetaServer) while it loads the options; stops it after the test.
 */
public final class StandInSetting extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Exception {
        server = StandInServer.start(0);
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        try (FileWriter writer = new FileWriter(options)) {
            writer.write(new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl())).toString());
        }
        Debug2.useBetaServer = true;
    }

    @Override
    protected void after() {
        Debug2.useBetaServer = false;
        server.stop();
    }
}
