/*
 * Share status codes 0 to 4. toInt and toString give the code and valueOf(int) maps a stored code
 * back to a constant.
 */
package unnamed;

public enum ShareStatus {
    NORMAL(0),
    DELETED(1),
    SHARED(2),
    HIDED(3),
    UPLOADED(4);

    private int	type = 0;

    private ShareStatus(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }

    public int toInt() {
        return type;
    }

    /**
     * Unknown codes fall back to NORMAL; e.g. valueOf(9) gives NORMAL.
     */
    public static ShareStatus valueOf(int type) {
        switch (type) {
            case 0:
                return ShareStatus.NORMAL;
            case 1:
                return ShareStatus.DELETED;
            case 2:
                return ShareStatus.SHARED;
            case 3:
                return ShareStatus.HIDED;
            case 4:
                return ShareStatus.UPLOADED;
            default:
                return ShareStatus.NORMAL;
        }
    }
}
