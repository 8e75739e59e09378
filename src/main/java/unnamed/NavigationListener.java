/*
 * Callback contract for location updates: a UI refresh with a running flag, plus navigation info.
 */
package unnamed;

import android.location.Location;

public interface NavigationListener {
    public void updateUI(Location location, Boolean isRunning);

    void navInfo(Location location);
}
