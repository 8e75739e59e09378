/*
 * Holds one user's session data: the user bean, groups, activities, track statistics, the last
 * track and the track list, each reached through a getter and a setter. login, update, create,
 * logout and delete do no work and return true.
 */
package unnamed;

import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.User_bean;

import java.util.ArrayList;

public class UserSession {
	public boolean login() {//login
		return true;
	}

	public boolean update() {//modify
		return true;
	}

	public boolean create() {//create
		return true;
	}

	public boolean logout() {//logout
		return true;
	}

	public boolean delete() {
		return true;
	}

	private User_bean user;
	private ArrayList<Group_bean> groups;
	private ArrayList<Activity_bean> activities;
	private TrackStatistics statistics;
	private TrackRecord lastTrack;
	private ArrayList<TrackRecord> tracks;

	public UserSession() {
		super();
	}

	/**
	 * The user bean is created on first access, so this getter never returns null; the other
	 * getters return null until their setter is called.
	 */
	public User_bean getUserbean() {
		if (user == null)
			user = new User_bean();
		return user;
	}

	public void setUserbean(User_bean u) {
		user = u;
	}

	public ArrayList<Group_bean> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<Group_bean> groups) {
		this.groups = groups;
	}

	public ArrayList<Activity_bean> getActivities() {
		return activities;
	}

	public void setActivities(ArrayList<Activity_bean> activities) {
		this.activities = activities;
	}

	public TrackStatistics getStatistics() {
		return statistics;
	}

	public void setStatistics(TrackStatistics statistics) {
		this.statistics = statistics;
	}

	public TrackRecord getLastTrack() {
		return lastTrack;
	}

	public void setLastTrack(TrackRecord lastTrack) {
		this.lastTrack = lastTrack;
	}

	public ArrayList<TrackRecord> getTracks() {
		return tracks;
	}

	public void setTracks(ArrayList<TrackRecord> tracks) {
		this.tracks = tracks;
	}

}
