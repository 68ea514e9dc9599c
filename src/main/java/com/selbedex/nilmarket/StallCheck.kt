/*
 * While the splash stays visible for the same run, this checks every 1.5 s and offers a retry
 * after 9 s without movement.
 */
package com.selbedex.nilmarket

import android.view.View

class StallCheck(
    private val runId: Int,
    private val activity: MainActivity,
) : Runnable {

    override fun run() {
        if (runId != activity.splashRun || activity.splashBox.visibility != View.VISIBLE) return
        if (System.currentTimeMillis() - activity.movedAt > 9000L) {
            activity.offerRetry()
            return
        }
        activity.ui.postDelayed(this, 1500L)
    }
}
