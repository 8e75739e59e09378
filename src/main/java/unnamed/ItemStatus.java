/*
 * Status codes 0 to 5 for items. toInt and toString yield the code and valueOf(int) reverses it.
 */
package unnamed;

public enum ItemStatus {
    ACTIVE(0),
    INACTIVE(1),
    DELETED(2),
    PUBLIC(3),
    PRIVATE(4),
    CYCLE(5);

    private int	status = 0;

    private ItemStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Gives the code as text, e.g. "2" for DELETED, not the constant name.
        return String.valueOf(status);
    }

    public int toInt() {
        return status;
    }

    /**
     * Codes outside 0 to 5 fall back to ACTIVE instead of throwing; e.g. valueOf(9) is ACTIVE.
     */
    public static ItemStatus valueOf(int type) {
        switch (type) {
            case 0:
                return ItemStatus.ACTIVE;
            case 1:
                return ItemStatus.INACTIVE;
            case 2:
                return ItemStatus.DELETED;
            case 3:
                return ItemStatus.PUBLIC;
            case 4:
                return ItemStatus.PRIVATE;
            case 5:
                return ItemStatus.CYCLE;
            default:
                return ItemStatus.ACTIVE;
        }
    }
}
