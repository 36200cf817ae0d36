/*
 * Retrofit declaration of the three radar API endpoints; the capabilities and tile calls send the
 * token as the Authorization header, while login posts form fields.
 */
package app.map.foreca;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

public interface ForecaWebService {
    @GET("api/v1/capabilities")
    Call<CapabilitiesData> getCapabilities(@Header("Authorization") String authHeader);

    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> getTile(@Path("z") int z, @Path("x") int x, @Path("y") int y, @Path("time") String time, @Path("id") int id, @Header("Authorization") String authorizationHeader);

    @POST("authorize/token")
    @FormUrlEncoded
    Call<AuthenticationData> authenticate(@Field("user") String user, @Field("password") String password);
}
