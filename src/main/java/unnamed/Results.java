package unnamed;

/**
 * Result types of network requests.
 */
public class Results {
    /**
     * One chunk of data received from server.
     */
    public interface DataChunk {
        /**
         * Get byte data of this chunk.
         */
        public byte[] getBytedata();

        /**
         * Index of this chunk.
         */
        public int getIndex();

        /**
         * Data size of this chunk.
         */
        public int getSize();

        /**
         * Total count of chunks.
         */
        public int getTotal();

        public String getDesc();
    }

    /**
     * This is the type passed to FinishedCallback.onFinished once the connection ends.
     */
    public interface HttpResult {
        /**
         * HTTP status code of the finished request.
         */
        public int getHttpCode();

        /** statistics of the request */
        public StatisticData getStatisticData();

        public String getDesc();
    }
}
