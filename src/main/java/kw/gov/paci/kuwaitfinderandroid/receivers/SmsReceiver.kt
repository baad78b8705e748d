package kw.gov.paci.kuwaitfinderandroid.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication

class SmsReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        if(intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            val extras = intent.extras
            if(extras != null) {
                try {
                    // If "pdus" is missing or is not an array, this throws and the catch below
                    // logs it, so no message is read.
                    val pdus = extras.get("pdus") as Array<*>
                    val count = pdus.size
                    val smsMessages = arrayOfNulls<SmsMessage>(count)
                    // Each PDU is decoded on its own, so a message split across several PDUs is
                    // read in pieces. Nothing of a message is written to the log.
                    for (i in 0 until count) {
                        smsMessages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                        val sender   = smsMessages[i]?.originatingAddress
                        val message = smsMessages[i]?.messageBody
                    }
                } catch (error: Exception) {
                    KuwaitFinderApplication.instance.logError(error)
                }
            }
        }
    }
}
