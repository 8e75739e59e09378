/*
 * Recording status codes 0 to 6. toInt and toString give the code and valueOf(int) maps a stored
 * code back to a constant.
 */
package unnamed;

public enum RecordStatus {
    PENING(0),
    RECORDING(1),
    PAUSED(2),
    FINISHED(3),
    DELETED(4),
    ACTIVE(5),
    INACTIVE(6);

    private int status = 0;

    private RecordStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return String.valueOf(status);
    }

    public int toInt() {
        return status;
    }

    /**
     * Unlike the code-0 case, an unknown code falls back to DELETED, not PENING; e.g. valueOf(7)
     * gives DELETED.
     */
    public static RecordStatus valueOf(int type) {
        switch (type) {
            case 0:
                return RecordStatus.PENING;
            case 1:
                return RecordStatus.RECORDING;
            case 2:
                return RecordStatus.PAUSED;
            case 3:
                return RecordStatus.FINISHED;
            case 4:
                return RecordStatus.DELETED;
            case 5:
                return RecordStatus.ACTIVE;
            case 6:
                return RecordStatus.INACTIVE;

            default:
                return RecordStatus.DELETED;
        }
    }

}
