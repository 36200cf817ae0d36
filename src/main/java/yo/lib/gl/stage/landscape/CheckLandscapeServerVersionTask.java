/*
 * Checks whether the server holds a newer manifest for a remote landscape than the local one, and
 * if it does, flags the landscape for redownload. On init it rejects ids that are not remote, then
 * queues a JSON download of the landscape's manifest file. When the download succeeds, the
 * server's "version" number is compared with the version of the locally stored manifest. A failed
 * download ends the check without changing anything.
 */
package yo.lib.gl.stage.landscape;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.TaskGroup;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

public class CheckLandscapeServerVersionTask extends TaskGroup {
	private String landscapeId;

	public CheckLandscapeServerVersionTask(String landscapeId) {
		this.landscapeId = landscapeId;
	}

	private void loadManifest() {
		// The URL is built from the short form of the id, not the full landscape id kept in the
		// field.
		String url = LandscapeServer.resolvePhotoFileUrl(PhotoLandscape.parseShortId(this.landscapeId), "landscape.ywlj");
		JsonDownloadTask t = new JsonDownloadTask(url);
		t.onFinishCallback = e -> {
            if (!t.isSuccess()) {
                return;
            }
            JsonObject json = JsonElementKt.getJsonObject(t.getJson());
            onManifestJsonReady(json);
        };
		this.add(t, false, "successive");
	}

	private void onManifestJsonReady(JsonObject json) {
		// A server manifest without a "version" key counts as version 1.
		int version = JsonUtils.getIntOrDefault((JsonElement)json, "version", 1);
		LandscapeInfo info = LandscapeInfoCollection.geti().get(this.landscapeId);
		LandscapeManifest manifest = info.getManifest();
		if (manifest == null && info.getManifest() == null) {
			ErrorLogger.setContext("landscapeId", this.landscapeId);
			ErrorLogger.logException(new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null"));
			return;
		}
		// Only a strictly newer server version flags a redownload: local 2 against server 3 sets
		// it, and equal versions do nothing. apply() then pushes the pending flag out through the
		// info.
		if ((manifest.getVersion() < version)) {
			info.setRedownloadPending(true);
			info.apply();
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
		// Throws before any download is queued, so a task for a local landscape never adds a child
		// task.
		if (!LandscapeInfo.isRemote(this.landscapeId)) {
			ErrorLogger.setContext("landscapeId", this.landscapeId);
			throw new IllegalStateException("Only remote landscapes expected");
		}
		this.loadManifest();
	}

	public String getLandscapeId() {
		return this.landscapeId;
	}
}
