/*
 * An in-process callback for one SkatCommand; unlike CommandCallback, it declares no
 * RemoteException.
 */
package su.zenlebex.client54_deliveio.service;

import su.zenlebex.client54_deliveio.model.SkatCommand;

public interface CommandListener {
    void onCommand(SkatCommand skatCommand);
}
