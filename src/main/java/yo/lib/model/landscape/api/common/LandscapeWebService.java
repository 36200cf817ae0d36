/*
 * Retrofit interface for per-landscape server calls: reading a landscape's like and download
 * counts, and posting a like or dislike for a client. Each call is typed to return
 * ServerLandscapeInfo.
 */
package yo.lib.model.landscape.api.common;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;

public interface LandscapeWebService {

    @GET("landscape_info")
    Call<ServerLandscapeInfo> getInfo(@Query("lid") String landscapeId);

    @POST("like")
    Call<ServerLandscapeInfo> postLike(@Query("cid") String clientId, @Query("lid") String landscapeId);

    @POST("dislike")
    Call<ServerLandscapeInfo> postDislike(@Query("cid") String clientId, @Query("lid") String landscapeId);

}
