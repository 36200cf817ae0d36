package app.map.foreca;

import l.d0;

import retrofit2.b;
import retrofit2.x.d_2;
import retrofit2.x.g_2;
import retrofit2.x.k_2;
import retrofit2.x.o_2;
import retrofit2.x.p_2;
import retrofit2.x.s;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

/**
 * Paths are relative to the base URL; tile and capabilities calls carry the bearer header.
 */
public interface ForecaWebService {
    @d_2("api/v1/capabilities")
    b<CapabilitiesData> getCapabilities(@g_2("Authorization") String authHeader);

    /**
     * Path order is z, x, y, time, id; the time string is taken as given by the caller.
     */
    @d_2("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @s
    b<d0> getTile(@o_2("z") int z, @o_2("x") int x, @o_2("y") int y, @o_2("time") String time, @o_2("id") int id, @g_2("Authorization") String authorizationHeader);

    /**
     * Credentials are sent as form fields named user and password.
     */
    @k_2("authorize/token")
    b<AuthenticationData> authenticate(@p_2("user") String user, @p_2("password") String password);
}
