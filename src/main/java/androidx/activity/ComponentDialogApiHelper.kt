/*
 * Wraps single Android framework and AppCompat calls in static functions, each passing its
 * arguments unchanged to one constructor, getter or setter. The object holds no state, so the
 * calls need no particular order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.Context
import android.content.res.Configuration
import android.media.session.MediaSession
import android.os.Bundle
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.widget.SearchView

object ComponentDialogApiHelper {

    /**
     * Returns whatever dispatcher the dialog reports, with nothing cached here.
     */
    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher = dialog.getOnBackInvokedDispatcher()

    @JvmStatic
    fun createNotificationChannel(id: String, name: CharSequence?, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)

    @JvmStatic
    fun createMediaSession(context: Context, tag: String, sessionInfo: Bundle?): MediaSession = MediaSession(context, tag, sessionInfo)

    /**
     * Changes the passed Configuration in place, so the caller's object carries the new color
     * mode.
     */
    @JvmStatic
    fun setColorMode(config: Configuration, colorMode: Int) { config.colorMode = colorMode }

    @JvmStatic
    fun refreshAutoCompleteResults(searchAutoComplete: SearchView.SearchAutoComplete) { searchAutoComplete.refreshAutoCompleteResults() }

    /**
     * The property assignment goes to the widget's inputMethodMode setter.
     */
    @JvmStatic
    fun setInputMethodMode(searchAutoComplete: SearchView.SearchAutoComplete, inputMethodMode: Int) { searchAutoComplete.inputMethodMode = inputMethodMode }
}
