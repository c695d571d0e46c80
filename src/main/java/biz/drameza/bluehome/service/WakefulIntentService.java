/*
 * Keeps the device awake from the moment a receiver asks for work until the service finishes.
 * acquireStaticLock and onDestroy share one static partial wake lock, which is created lazily.
 */
package biz.drameza.bluehome.service;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;

/**
 * IntentService whose work runs under a partial wake lock. Receivers take the lock with
 * acquireStaticLock before they start the service; it is released when the service is done.
 */
public abstract class WakefulIntentService extends IntentService {

    private static final String LOCK_NAME = "biz.drameza.bluehome:WakefulIntentService";
    private static PowerManager.WakeLock lockStatic = null;

    public WakefulIntentService(String name) {
        super(name);
    }

    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    /**
     * Synchronized so that concurrent first calls create only one lock; the PowerManager is taken
     * from the application context rather than the caller.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // The lock is not reference-counted, so several acquire calls are all undone by the
            // single release in onDestroy.
            lockStatic.setReferenceCounted(false);
        }
        return lockStatic;
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock lock = getLock(this);
        // It is released only if held, so a service started without acquireStaticLock still ends
        // cleanly.
        if (lock.isHeld())
            lock.release();
        super.onDestroy();
    }
}
