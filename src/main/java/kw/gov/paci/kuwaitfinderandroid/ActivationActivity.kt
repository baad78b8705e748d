/*
 * Runs the activation screen, where the user enters a four-digit code for the registration id
 * passed in the intent, and sends it through AccountManager.activateWithServer. The id's
 * registration type picks the icon. A 60-second countdown guards the resend button, and an SMS
 * broadcast receiver can fill the pin field automatically; all of these share pinEditor and one
 * timer. The SMS Retriever is started only when Play services are available, but the receiver is
 * registered either way. A successful activation cancels the timer, sets the
 * LoginActivity.SIGN_IN_PACI result and finishes, while back and home cancel the timer and pending
 * requests.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Telephony
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import kotlinx.android.synthetic.main.activity_activiation.*

import kw.gov.paci.kuwaitfinderandroid.data.enums.RegistrationType
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager

class ActivationActivity : BaseActivity() {

    /**
     * Assigned once in onCreate and reused: the resend click restarts this same instance, and the
     * home and back handlers cancel it, so they depend on onCreate having run.
     */
    lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activiation)
        setSupportActionBar(mainToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbarTitle.text = getString(R.string.title_activate)
        supportActionBar?.show()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A missing extra becomes an empty string, which is still shown as the title and passed to
        // both server calls.
        val registrationId = intent.getStringExtra("kuwaitfinderandroid.registrationid") ?: ""
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            initSmsReceiver()
        }
        // Case-insensitive comparison with the enum constant's name; every other type gets the
        // message icon with the green tint.
        if (AccountManager.getRegistrationType(registrationId).equals(RegistrationType.email.name, true)) {
            ivActivationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.at))
            ivActivationIcon.setColorFilter(
                ResourcesCompat.getColor(
                    resources,
                    R.color.light_blue,
                    null
                )
            )
        } else {
            ivActivationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.msg))
            ivActivationIcon.setColorFilter(
                ResourcesCompat.getColor(
                    resources,
                    R.color.material_green,
                    null
                )
            )
        }
        tvActivationTitle.text = registrationId
        //register sms broadcast
        registerReceiver(
            smsReceiver,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null
        )
        //start timer
        timer = object : CountDownTimer(60000, 1000) {
            // Called about once a second across 60000 ms; integer division turns 59500 ms into 59,
            // which is formatted into the resend label.
            override fun onTick(millisUntilFinished: Long) {
                btnCountDown.text =
                    getString(R.string.btn_resend_code, millisUntilFinished / 1000)
            }

            // At the end of the minute the button becomes usable again and its label keeps only
            // the trimmed text before the seconds placeholder.
            override fun onFinish() {
                btnCountDown.isEnabled = true
                btnCountDown.setTextColor(Color.parseColor("#000000"))
                btnCountDown.text = getString(R.string.btn_resend_code).substringBefore("%02d").trim()
            }
        }.start()
        //listen for button click
        btnCountDown?.setOnClickListener {
            // Disabling first blocks repeated resends until onFinish; the callback given to
            // registerWithServer does nothing, so the countdown restarts whatever the request's
            // outcome.
            btnCountDown.isEnabled = false
            btnCountDown.setTextColor(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
            AccountManager.registerWithServer(registrationId) {
            }
            timer.start()
        }
        //listen for pin entry
        pinEditor?.setOnPinEnteredListener { pin ->
            spinnerToolbar.visibility = View.VISIBLE
            // The spinner shown before the call is hidden in the callback; a failure is split into
            // no connectivity or a wrong code, and both clear the field for retyping.
            AccountManager.activateWithServer(registrationId, pin.toString()) { isSuccess ->
                spinnerToolbar.visibility = View.GONE
                if (isSuccess) {
                    //dont continue anymore
                    timer.cancel()
                    // The timer is cancelled above so onFinish cannot touch the button after the
                    // activity finishes.
                    KuwaitFinderApplication.getInstance().hideKeyboard(pinEditor)
                    //finish
                    setResult(LoginActivity.SIGN_IN_PACI)
                    finish()
                } else if (!isInternetAvailable()) {
                    pinEditor.setText(null)
                    Toast.makeText(this, getString(R.string.txt_no_internet), Toast.LENGTH_LONG).show()

                } else {
                    pinEditor.setText(null)
                    Toast.makeText(this, getString(R.string.error_invalid_activation_code), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Asks Play services to listen for the code message, which later arrives as an
     * SMS_RETRIEVED_ACTION broadcast to smsReceiver; both listeners are empty, so a failed start
     * leaves manual entry as the only path.
     */
    private fun initSmsReceiver() {
        val client = SmsRetriever.getClient(this)

        val task = client.startSmsRetriever()
        task.addOnSuccessListener {
            // Successfully started retriever
        }

        task.addOnFailureListener { }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home/up cancels the countdown, hides the keyboard and drops in-flight requests, then the
        // base class still handles the item.
        if (item.itemId == android.R.id.home) {
            timer.cancel()
            KuwaitFinderApplication.getInstance().hideKeyboard(pinEditor)
            KuwaitFinderApplication.getInstance().cancelPendingRequests()
        }
        return super.onOptionsItemSelected(item)
    }

    private val smsReceiver = object : BroadcastReceiver() {
        // Both branches accept a message only if it contains the btn_kuwait_finder text, ignoring
        // case, and then copy its first four-digit run into the pin field.
        override fun onReceive(context: Context, intent: Intent) {
            //get the pin
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION == intent.action) {
                if (intent.extras != null) {
                    // Exceptions while reading the messages are logged, not rethrown, so one bad
                    // message does not crash the receiver.
                    try {
                        //read sms
                        val smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                        for (smsMessage in smsMessages){
                            //find origin
                            val sender = smsMessage?.originatingAddress
                            val messageText = smsMessage?.messageBody
                            //if it match our configuration
                            if (messageText != null && messageText.contains(getString(R.string.btn_kuwait_finder), true)) {
                                //get activation code
                                val digitRegex = Regex("\\d{4}")
                                if (digitRegex.containsMatchIn(messageText)) {
                                    // The regex has no word boundaries, so a message containing
                                    // 123456 yields 1234, the first four consecutive digits.
                                    val matchedPin = digitRegex.find(messageText)
                                    pinEditor?.setText(matchedPin?.value)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        KuwaitFinderApplication.getInstance().logError(e)
                    }
                }
            }
            //get the pin from the SMS Retriever extras
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                // The safe cast gives null for a missing or non-Status value, which matches no
                // branch, so nothing is filled; likewise only SUCCESS is acted on.
                val status = extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
                when (status?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get SMS message contents
                        val messageText = intent.extras?.get(SmsRetriever.EXTRA_SMS_MESSAGE) as? String
                        // The isNullOrEmpty check lets messageText be used as a non-null String in
                        // the contains call below.
                        if (!messageText.isNullOrEmpty()) {
                            //if it match our configuration
                            if (messageText.contains(getString(R.string.btn_kuwait_finder), true)) {
                                //get activation code
                                val digitRegex = Regex("\\d{4}")
                                if (digitRegex.containsMatchIn(messageText)) {
                                    val matchedPin = digitRegex.find(messageText)
                                    pinEditor?.setText(matchedPin?.value)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // The base call runs first, then the countdown and any pending requests are cancelled.
        super.onBackPressed()
        timer.cancel()
        KuwaitFinderApplication.getInstance().cancelPendingRequests()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is logged rather than crashing onDestroy.
            unregisterReceiver(smsReceiver)
        } catch (e: IllegalArgumentException) {
            KuwaitFinderApplication.getInstance().logError(e)
        }
    }
}
