package com.ralvavan.dp.kioskwidgets.utils;

/**
 * Tells the screens when the user interface must not take touches (while an account request runs).
 */
public class TouchLocker {

    private static TouchLocker sInstance;

    private int _lockCount = 0;
    private TouchLockListener _listener;

    public static synchronized TouchLocker getInstance() {
        if (sInstance == null) {
            sInstance = new TouchLocker();
        }
        return sInstance;
    }

    public synchronized void lock() {
        _lockCount++;
        if (_lockCount == 1) {
            performStateChanged(true);
        }
    }

    public synchronized void unlock() {
        if (_lockCount > 0) {
            _lockCount--;
            if (_lockCount == 0) {
                performStateChanged(false);
            }
        }
    }


    public void setListener(TouchLockListener listener) {
        _listener = listener;
    }

    private void performStateChanged(boolean locked) {
        if (_listener != null) {
            _listener.onTouchLockStateChanged(locked);
        }
    }

    /**
     * Notified when the touches are locked or unlocked.
     */
    public interface TouchLockListener {
        void onTouchLockStateChanged(boolean locked);
    }
}
