/*
 * Progress codes 0 to 3. toInt and toString give the code and valueOf(int) maps a code back.
 */
package unnamed;

public enum ProgressState {
    NORMAL(0),
    INPROGRESS(1),
    DONE(2),
    FAILED(3);

    private int	type = 0;

    private ProgressState(int type) {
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
     * Unknown codes such as 4 or -1 return NORMAL instead of throwing.
     */
    public static ProgressState valueOf(int type) {
        switch (type) {
            case 0:
                return ProgressState.NORMAL;
            case 1:
                return ProgressState.INPROGRESS;
            case 2:
                return ProgressState.DONE;
            case 3:
                return ProgressState.FAILED;
            default:
                return ProgressState.NORMAL;
        }
    }
}
