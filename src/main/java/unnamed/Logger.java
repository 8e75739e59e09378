/*
 * Logging contract with one method per level, each with and without a Throwable, plus dLog
 * variants. Every call returns an int whose meaning is left to the implementation.
 */
package unnamed;

public interface Logger {
    int  v(String tag,String msg);
    int  d(String tag,String msg);
    int  i(String tag, String msg);
    int  w(String tag, String msg);
    int  e(String tag, String msg);

    int  v(String tag,String msg, Throwable e);
    int  d(String tag,String msg, Throwable e);
    int  i(String tag, String msg, Throwable e);
    int  w(String tag, String msg, Throwable e);
    int  e(String tag, String msg, Throwable e);
    int	 dLog(String tag,String msg);
    /**
     * dLog overload that also takes a file argument.
     */
    int dLog(String tag, String msg, String file);
}
