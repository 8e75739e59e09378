/*
 * Activity lifecycle states, each tied to an integer code from 0 to 5. toString gives that code as
 * decimal text and toInt gives the raw number.
 */
package unnamed;

public enum ActivityStatus {
    PENING(0),
    ACTIVE(1),
    INACTIVE(2),
    EXPIRED(3),
    CLOSED(4),
    CANCLED(5);
    private int status = 0;

    private ActivityStatus(int action) {
        this.status = action;
    }

    @Override
    public String toString() {
        return String.valueOf(status);
    }

    public int toInt() {
        return status;
    }

    /**
     * Reverses toInt. Codes 0 to 5 map to their constants, and any other value, such as -1 or 6,
     * falls back to ACTIVE instead of throwing the way the built-in valueOf(String) does.
     */
    public static ActivityStatus valueOf(int type) {
        ActivityStatus result;
        switch (type) {
            case 0:
                result = PENING;
                break;
            case 1:
                result = ACTIVE;
                break;
            case 2:
                result = INACTIVE;
                break;
            case 3:
                result = EXPIRED;
                break;
            case 4:
                result = CLOSED;
                break;
            case 5:
                result = CANCLED;
                break;
            default:
                result = ACTIVE;
                break;
        }
        return result;
    }
}
