package unnamed;

/**
 * stream reader interface for http request.
 */
public interface StreamReader {
    /**
     * Read bytes from response stream into <code>buffer</code>.
     *
     * @param buffer
     * @return actual read bytes from stream
     */
    public int read(byte buffer[]);

    /**
     * Is the reading completed.
     */
    public boolean isCompleted();
}
