package unnamed;

import java.util.ArrayList;

/**
 * One trk element: name, cmt and desc, and the points of all its segments in file order.
 */
public class GpxTrack {
    private String name;
    private String comment;
    private String description;
    private ArrayList<GpxTrackPoint> trackPoints = new ArrayList<GpxTrackPoint>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The live list; the parser adds each point to it.
     */
    public ArrayList<GpxTrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
