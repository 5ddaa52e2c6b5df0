/*
 * Callback that hands over a loaded thread list plus a flag.
 */
package in.ellaria.database;

import in.ellaria.model.UserThread;

import java.util.ArrayList;

public interface LoadUserThreadsCallback {
    void usersThreadsLoaded(boolean isNPlacePage, ArrayList<UserThread> userThreadList);
}
