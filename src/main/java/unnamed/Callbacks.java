package unnamed;

import anetwork.channel.aidl.RemoteInputStream;

import java.util.List;
import java.util.Map;

/**
 * Collection of all callbacks.
 */
public class Callbacks {

    /**
     * Callback while receiving http response code.
     */
    public interface ResponseCodeCallback extends RequestCallback {
        /**
         *
         * @param code
         * @param headers
         * @param context
         */
        public boolean onResponseCode(int code, Map<String, List<String>> headers, Object context);

    }

    /**
     * Callback after data received.
     */
    public interface DataCallback extends RequestCallback {
        /**
         * Called while received a data chunk.
         *
         * @param dataChunk
         * @param context
         */
        public void onDataReceived(Results.DataChunk dataChunk, Object context);
    }

    /**
     * Callback receiving the response stream.
     */
    public interface InputStreamCallback extends RequestCallback {
        /**
         * Called with the response stream as {@link RemoteInputStream}.
         *
         * @param inputStream
         * @param context
         */
        public void onInputStreamGet(RemoteInputStream inputStream, Object context);
    }

    /**
     * Callback after connection is terminated.
     */
    public interface FinishedCallback extends RequestCallback {
        /**
         * Every callback extends RequestCallback. One object can implement several of them and
         * still be passed where a RequestCallback is expected, such as RequestSender.asyncSend.
         * The result carries the finished request's HTTP code and statistics.
         */
        public void onFinished(Results.HttpResult cachedResult, Object context);
    }
}
