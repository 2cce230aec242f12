/*
 * Screen that starts the reminder task scheduler and then shows the reminder list in the app
 * theme; going back closes the activity.
 */
package com.brinobex.elderly.general.reminder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

class ReminderListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReminderManager.startTaskScheduler(this)
        setContent {
            ElderlyGeneralTheme {
                ReminderListContent(onBack = { finish() })
            }
        }
    }
}
