package launcher

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Android's runtime installs a default handler for uncaught exceptions in every app process before
 * the app starts (App hands it on to its own); Robolectric leaves none, so the test run installs one.
 */
class HostRuntime : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                System.err.println("Uncaught exception in ${thread.name}")
                e.printStackTrace()
            }
        }
    }
}
