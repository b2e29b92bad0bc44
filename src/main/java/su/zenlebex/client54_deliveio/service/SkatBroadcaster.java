/*
 * Wraps a RemoteCallbackList so each broadcast is guarded by a ReentrantLock. snapshotListeners
 * begins a broadcast under the lock, copies the current callbacks into a list and returns it with
 * the lock and the broadcast still held. The same thread must then call endBroadcast to finish the
 * broadcast and unlock. A caller that cannot get the lock within one second receives an empty list
 * and holds nothing.
 */
package su.zenlebex.client54_deliveio.service;

import android.os.RemoteCallbackList;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.util2.LogUtils;

public class SkatBroadcaster {
    public RemoteCallbackList listeners = new RemoteCallbackList();

    private final Lock lock = new ReentrantLock();

    /**
     * Returns 0 both when the lock times out and when beginBroadcast throws; on a throw it ends
     * the broadcast and unlocks before returning.
     */
    private int beginSafe() {
        if (tryAcquireLock()) {
            try{
                return listeners.beginBroadcast();
            }catch ( Exception e){
                e.printStackTrace();
                LogUtils.logWarning("SkatBroadcast", "Broadcast already active");
                endBroadcast();
                releaseLock();
            }
        } else {
            LogUtils.logDebug("SkatBroadcast", "Ignoring locked broadcast");
        }
        return 0;
    }
    /**
     * Waits up to one second; an interrupt counts as failure and leaves the lock unacquired.
     */
    private boolean tryAcquireLock() {
        boolean gotLock = false;
        try {
            gotLock = lock.tryLock(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // No handling needed, unless logging
        }
        if (!gotLock) {
            Exception e=new Exception("Can not lock broadcast");
            e.printStackTrace();
        }
        return gotLock;
    }
    /**
     * An IllegalMonitorStateException, thrown when this thread does not hold the lock, is ignored.
     */
    private void releaseLock() {
        try {
            lock.unlock();
        } catch (IllegalMonitorStateException e) {
            // Unlocking non-acquired locks happens on occasion
        }catch (Exception e){
            LogUtils.logWarning("SkatBroadcast","Unlock broadcast failed");
        }
    }


    public void endBroadcast(){
        // Only the thread holding the lock may finish, so calling this after a snapshot that timed
        // out does nothing.
        if (!((ReentrantLock) lock).isHeldByCurrentThread()) {
            return;
        }
        try {
            listeners.finishBroadcast();
        }catch (IllegalStateException e){
            LogUtils.logWarning("SkatBroadcast","Broadcast finish failed");
            e.printStackTrace();
        }finally {
            releaseLock();
        }
    }
    /**
     * A count of 3 copies items 0 to 2. After a successful begin the lock stays held even when the
     * count is 0, so endBroadcast is still required.
     */
    public ArrayList snapshotListeners() {

        int count = beginSafe();
        ArrayList listens = new ArrayList();
        for (int i = 0; i < count; i++) {
            try {
                listens.add(listeners.getBroadcastItem(i));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
        return listens;
    }

}
