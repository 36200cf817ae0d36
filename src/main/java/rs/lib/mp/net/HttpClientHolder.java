package rs.lib.mp.net;

import kotlin.x.d.o_2;

import l.x;

public final class HttpClientHolder {
    public static x client;

    private HttpClientHolder() {
    }

    /**
     * Throws if the client was never assigned.
     */
    public static final x getClient() {
        x current = client;
        if (current == null) {
            o_2.c("client");
            throw null;
        }
        return current;
    }

    static {
        new HttpClientHolder();
    }
}
