package com.selbedex.nilmarket

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

// Self-scheduled wake-up with AlarmManager: on wake we fetch the note feed and re-arm.
class Waker : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // This returns at once; the fetch thread may outlive this receiver.
        Notes.check(ctx)   // fetch now (own thread)
        arm(ctx)           // schedule the next wake-up
    }

    companion object {
        // Notification check interval in milliseconds: 20 minutes.
        private const val GAP = 20L * 60L * 1000L

        /**
         * A fixed request code and the same intent give the same PendingIntent, so re-arming
         * replaces the pending alarm.
         */
        private fun pending(ctx: Context): PendingIntent =
            PendingIntent.getBroadcast(ctx, 41, Intent(ctx, Waker::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        fun arm(ctx: Context) {
            // Without AlarmManager the chain stops, since nothing re-arms.
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // Elapsed time ignores wall-clock changes. The alarm may still be deferred while the
            // device is idle.
            val at = SystemClock.elapsedRealtime() + GAP
            try {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending(ctx))
            } catch (_: Exception) { /* alarm not permitted → skip */ }
        }
    }
}
