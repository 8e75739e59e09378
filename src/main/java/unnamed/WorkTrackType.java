/*
 * Work-track mode codes 0 to 4. Only toString exposes the code, e.g. "3" for GPX, and no method
 * maps a code back to a constant.
 */
package unnamed;

public enum WorkTrackType {
    RECORDING(0),
    DETAIL(1),
    PLAYBACK(2),
    GPX(3),
    ROUTE(4);

    private int	workTrackType = 0;

    private WorkTrackType(int workTrackType) {
        this.workTrackType = workTrackType;
    }

    @Override
    public String toString() {
        return String.valueOf(workTrackType);
    }
}
