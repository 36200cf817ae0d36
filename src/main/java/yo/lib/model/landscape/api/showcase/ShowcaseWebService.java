/*
 * Retrofit interface for the showcase endpoint. Every overload calls the same GET path and differs
 * only in its query: none for the raw body, or a group id, a from/to range, or a version-only
 * flag, each parsed into ServerShowcaseInfo.
 */
package yo.lib.model.landscape.api.showcase;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo;

public interface ShowcaseWebService {
    @GET("showcase")
    Call<ResponseBody> getShowcase();

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("groupId") int groupId);

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("from") int fromPosition, @Query("to") int toPosition);

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("version_only") boolean getVersionOnly);
}
