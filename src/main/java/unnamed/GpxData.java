package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A parsed GPX file: its creator attribute and its tracks, in file order.
 */
public class GpxData {
    private String creator;
    private Collection<GpxTrack> tracks = new ArrayList<GpxTrack>();

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * The live collection; the parser adds each track to it.
     */
    public Collection<GpxTrack> getTracks() {
        return tracks;
    }

    public void setTracks(Collection<GpxTrack> tracks) {
        this.tracks = tracks;
    }
}
