package unnamed;

import android.os.Handler;

import anetwork.channel.aidl.Connection;

import java.util.concurrent.Future;

/**
 * network request sender interface.
 */
public interface RequestSender {
    /**
     * Send a request.
     *
     * @param request
     * @param context
     */
    public Response syncSend(Request request, Object context);

    /**
     * Send a request asynchronized.
     *
     * @param request
     * @param context
     * @param handler
     * @param callback
     */
    public Future<Response> asyncSend(Request request, Object context, Handler handler, RequestCallback callback);

    /**
     * Get Connection object for other operations.
     *
     * @param request
     * @param context
     */
    public Connection getConnection(Request request, Object context);
}
