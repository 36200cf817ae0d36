package rs.lib.mp.net;

import java.io.IOException;

import kotlin.r;
import kotlin.x.d.o_2;

import l.c0;
import l.d0;
import l.e_2;
import l.f_2;
import l.s;

import rs.lib.mp.Log2;
import rs.lib.mp.Platform;

/**
 * Receives results on a client thread and posts them to the dispatcher thread for the task.
 */
public final class HttpCallback implements f_2 {
    final HttpTask task;

    HttpCallback(HttpTask task) {
        this.task = task;
    }

    @Override
    public void a(e_2 call, final IOException e) {
        o_2.b(call, "call");
        o_2.b(e, "e");
        Platform.getDispatcher().post(new kotlin.x.c.a() {
            @Override
            public Object invoke() {
                this.perform();
                return r.a;
            }

            public final void perform() {
                HttpTask.notifyIoError(HttpCallback.this.task, e);
            }
        });
    }

    @Override
    public void a(e_2 call, c0 response) throws IOException {
        o_2.b(call, "call");
        o_2.b(response, "response");
        Throwable failure = null;

        try {
            // A response without a success status is turned into an IOException, which then
            // propagates.
            if (!response.r()) {
                throw new IOException("Unexpected code " + response);
            }

            s headers = response.q();
            Iterable names = headers.a();
            o_2.a(names, "headersList.names()");
            for (String name : (Iterable<String>) names) {
                Log2.log(name + ", " + headers.b(name));
            }

            d0 body = response.a();
            if (body == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }

            // The body is read fully on this thread, before the post, because the response is
            // closed in the finally block.
            final String text = body.r();
            Platform.getDispatcher().post(new kotlin.x.c.a() {
                @Override
                public Object invoke() {
                    this.perform();
                    return r.a;
                }

                public final void perform() {
                    HttpTask currentTask = HttpCallback.this.task;
                    o_2.a(text, "text");
                    HttpTask.notifyResponse(currentTask, text);
                }
            });
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            // The response is always closed. Any failure is passed along so it can be recorded
            // while closing.
            kotlin.io.a.a(response, failure);
        }

    }
}
