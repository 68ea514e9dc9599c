/*
 * Supplies WorkManager with a default configuration from the Application itself, building a new
 * one on each read.
 */
package com.selbedex.nilmarket

import android.app.Application

import androidx.work.Configuration

// Starts WorkManager on demand, since no manifest merge adds its start-up provider.
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
