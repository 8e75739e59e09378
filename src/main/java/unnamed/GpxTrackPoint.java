/*
 * Holds the values of one GPX track point in nullable boxed fields, so a reader can tell an absent
 * value from zero; every accessor gets or sets a field with no conversion.
 */
package unnamed;

import java.util.Date;

/**
 * One trkpt element. Values missing from the file stay null.
 */
public class GpxTrackPoint {
    /**
     * Callers that unbox latitude, longitude, elevation or speed must check for null first, or
     * auto-unboxing throws a NullPointerException on a point that lacked the value.
     */
    private Double latitude;
    private Double longitude;
    private Double elevation;// ele
    private Double speed;// 米每秒
    private Date time;
    private String description;// desc
    private String comment;// cmt
    private String pics;// 图片文件名，相对GPX文件所在目录，以,或;分隔

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns pics as stored; splitting it into file names and resolving them against the GPX
     * file's folder is not done in this class.
     */
    public String getPics() {
        return pics;
    }

    public void setPics(String pics) {
        this.pics = pics;
    }
}
