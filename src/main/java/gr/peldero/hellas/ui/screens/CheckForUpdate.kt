/*
 * Suspends while AppUpdater checks for an update, passing the context and true.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context
import gr.peldero.hellas.AppUpdater

internal suspend fun checkForUpdate(context: Context) {
    AppUpdater.check(context, true)
}
