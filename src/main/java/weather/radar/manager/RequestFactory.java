/*
 * Builds deferred load tasks against a Foreca session: one fetches layer capabilities and the
 * other fetches a single tile's bytes. Nothing is requested until the returned holder's load runs.
 */
package weather.radar.manager;

import app.map.foreca.ForecaSession;
import radar.tile.RadarType;
import radar.tile.TileParams;
import app.tile.base.TileHolder;
import app.tile.base.TileWithParams;
import app.tile.render.TileRenderer;
import rs.lib.mp.event.Signal;
import rs.weather.radar.foreca.model.CapabilitiesData;

public final class RequestFactory {
    private final ForecaSession forecaClient;
    private final boolean decompress;

    public RequestFactory(ForecaSession forecaClient, boolean decompress) {
        this.forecaClient = forecaClient;
        this.decompress = decompress;
    }

    public final TileHolder<Object> loadCapabilities() {
        return new TileHolder<Object>() {
            @Override
            public void load() {
                CapabilitiesData data = RequestFactory.this.forecaClient.getCapabilities();
                setData(data);
                // Success means the session returned capabilities; data, success and finished are
                // all set before the finish signal fires.
                setSuccess(data != null);
                setFinished(true);
                Signal.dispatch$default(onFinishSignal, null, 1, null);
            }
        };
    }

    public final TileWithParams loadTile(TileParams params) {
        RadarType api = params.getApi();
        // Copies the params so the task keeps the coordinates and highRes flag it was created
        // with, even if the caller later changes its own object.
        TileParams tileParams = new TileParams(params);
        return new TileWithParams(tileParams) {
            @Override
            public void load() {
                byte[] data = RequestFactory.this.forecaClient.getTile(tileParams.getTileX(), tileParams.getTileY(),
                        tileParams.getZoom(), api.getLayerId(), tileParams.getTimeMoment().getTime());
                // When decompress is on, only non-empty payloads are passed to redrawTile; a null
                // or empty result is stored as it is and marked unsuccessful.
                if (RequestFactory.this.decompress && data != null && data.length != 0) {
                    data = TileRenderer.INSTANCE.redrawTile(data);
                }
                setData(data);
                setSuccess(data != null && data.length != 0);
                setFinished(true);
                onFinishSignal.dispatch((Boolean) null);
            }
        };
    }
}
