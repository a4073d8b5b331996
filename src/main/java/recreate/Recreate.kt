/*
 * RecreateHelper resolves private Activity and ActivityThread members by reflection once, when the
 * object is first used. RecreationCallbacks follows one activity. Once a token has been set from
 * outside and that activity is destroyed with no onActivityStopped seen, it calls
 * performStopActivity with the token on the activity's main-thread object. A failed invocation is
 * swallowed, so the destroy carries on either way.
 */
package recreate

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

/** The framework members that the legacy recreate uses; a lookup that fails leaves null. */
object RecreateHelper {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val activityThreadClass: Class<*>? = runCatching { Class.forName("android.app.ActivityThread") }.getOrNull()
    @JvmField val tokenField: Field = accessibleField("mToken")
    @JvmField val mainThreadField: Field = accessibleField("mMainThread")
    /**
     * Boolean::class.java and Int::class.java are the primitive boolean and int, matching
     * primitive parameters in the lookup; this variant also takes a reason string.
     */
    @JvmField val performStopMethod: Method? =
        method("performStopActivity", IBinder::class.java, Boolean::class.java, String::class.java)
    @JvmField val performStopMethodLegacy: Method? = method("performStopActivity", IBinder::class.java, Boolean::class.java)
    @JvmField val requestRelaunchMethod: Method? = method(
        "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java, Int::class.java,
        Boolean::class.java, Configuration::class.java, Configuration::class.java, Boolean::class.java, Boolean::class.java
    )

    private fun accessibleField(name: String) = Activity::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * If ActivityThread is missing, the !! throws inside runCatching, so every method lookup then
     * yields null.
     */
    private fun method(name: String, vararg types: Class<*>) =
        runCatching { activityThreadClass!!.getDeclaredMethod(name, *types).apply { isAccessible = true } }.getOrNull()
}

/** Stops [activity] through the framework when it is destroyed by a recreate before it was stopped. */
class RecreationCallbacks(private var activity: Activity?) : Application.ActivityLifecycleCallbacks {
    @JvmField var token: Any? = null
    private var stopped = false

    override fun onActivityStopped(a: Activity) {
        if (a === activity) stopped = true
    }

    override fun onActivityDestroyed(a: Activity) {
        if (a !== activity || token == null || stopped) return
        // Clearing activity first means a repeated onActivityDestroyed for it returns early, and
        // the callbacks no longer hold the activity.
        activity = null
        runCatching {
            val thread = RecreateHelper.mainThreadField.get(a)
            val stop = RecreateHelper.performStopMethod
            // The three-argument variant is preferred. The two-argument one is tried only when the
            // first was not found, and a null there does nothing.
            if (stop != null) {
                stop.invoke(thread, token, false, "recreate")
            } else {
                RecreateHelper.performStopMethodLegacy?.invoke(thread, token, false)
            }
        }
    }

    override fun onActivityCreated(a: Activity, state: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
}
