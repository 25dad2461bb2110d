/*
 * Binds the settings views inside the given layout, loads each stored preference into its control
 * and adds listeners that write changes straight back through the get/set helpers. The sleep timer
 * is a seek bar of 15-minute steps. Its label is refreshed on every change, but the seconds are
 * saved only when the user lets go. If a timer is already counting down, letting go also replaces
 * its remaining seconds.
 */
package com.briravik.otr_kotlin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

class SettingsScreen(val settingsLayout: LinearLayout) {
    lateinit var continuousPlaySwitch: Switch
    lateinit var downloadThenPlaySwitch: Switch
    lateinit var sleepTimerTextView: TextView
    lateinit var sleepSeekBar: SeekBar
    lateinit var aboutTextView: TextView
    lateinit var privacyPolicyButton : TextView

    init {
        val context = settingsLayout.context

        continuousPlaySwitch = settingsLayout.findViewById(R.id.continuousPlaySwitch)
        downloadThenPlaySwitch = settingsLayout.findViewById(R.id.downloadThenPlaySwitch)
        sleepTimerTextView = settingsLayout.findViewById(R.id.sleepTimerTextView)
        sleepSeekBar = settingsLayout.findViewById(R.id.sleepSeekBar)
        aboutTextView = settingsLayout.findViewById(R.id.aboutTextView)
        privacyPolicyButton = settingsLayout.findViewById(R.id.privacyPolicyTextView)

        aboutTextView.text = "Example Apps Inc.\nCopyright \u00a9 2023\nVersion 6.1.1"

        // Continuous Play
        continuousPlaySwitch.isChecked = getContinousPlay(context)
        // The stored value is applied before the listener is attached, so restoring it does not
        // write it back.
        continuousPlaySwitch.setOnCheckedChangeListener { _, b ->
            setContinousPlay(context, b)
        }

        // Download Then Play
        downloadThenPlaySwitch.isChecked = getDownloadThenPlay(context)
        downloadThenPlaySwitch.setOnCheckedChangeListener { _, b ->
            setDownloadThenPlay(context, b)
        }

        // Sleep Timer
        sleepSeekBar.max = 8
        // Max 8 gives steps 0 to 8, so the bar runs from off up to 120 minutes.
        sleepSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updateSleepTimerText(context)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                updateSleepTimerText(context)
                // For example, progress 3 is saved as 3 * 15 * 60 = 2700 seconds.
                var sleepTimerSeconds = sleepSeekBar.progress * 15 * 60 // convert 15min steps to seconds
                setSleepTimerSeconds(context, sleepTimerSeconds)
                if (otrObservableData.sleepTimerSeconds > 0) { // timer must already be started, so update it
                    otrObservableData.sleepTimerSeconds = sleepTimerSeconds
                }
            }
        })
        var sleepSeconds = getSleepTimerSeconds(context)
        // Integer division rounds down, so a stored 1000 seconds shows as step 1; because the
        // listener is already set, a changed progress also refreshes the label.
        sleepSeekBar.progress = sleepSeconds / 15 / 60 // 15 minute increments
        // Also called directly, since a progress of 0 leaves the bar unchanged and fires no
        // callback.
        updateSleepTimerText(context)

        privacyPolicyButton.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.freeprivacypolicy.com/live/PRIVACY_POLICY_ID"))
            settingsLayout.context.startActivity(browserIntent)
        }
    }

    private fun updateSleepTimerText(context: Context) {
        // Step 0 means the timer is off; any other step shows its minutes, so step 4 shows 60
        // minutes.
        if (sleepSeekBar.progress == 0) {
            sleepTimerTextView.text = context.getString(R.string.disabled)
        } else {
            sleepTimerTextView.text = "${sleepSeekBar.progress * 15} minutes"
        }
    }
}
