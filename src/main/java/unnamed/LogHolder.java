/*
 * Holds one process-wide Logger. It starts as a DefaultLogger, and setLogger replaces it for every
 * later getLogger call.
 */
package unnamed;

public final class LogHolder{
    private static Logger logger=new DefaultLogger();

    public static void setLogger(Logger log){
        logger=log;
    }
    public static Logger getLogger(){
        return logger;
    }
}
