/*
 * First-run screen where the user picks Arabic or English. Either button saves the choice to
 * Storage, subscribes to the language notification topic, opens LoginActivity and finishes this
 * screen. The forwarding intent carries the launching intent's selection and notification extras
 * and its action. onResume skips the screen entirely once a language is stored.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationTopicsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class ChooseLanguageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_language)

        // Built once and shared by both buttons, so both pass on the same extras and flags.
        val intent = makeIntentForLoginActivity()

        findViewById<Button>(R.id.btnArabic).setOnClickListener {
            Storage.saveLanguage(Language.Arabic)
            NotificationTopicsManager.subscribeToLanguage()
            startActivity(intent)
            finish()
        }
        findViewById<Button>(R.id.btnEnglish).setOnClickListener {
            Storage.saveLanguage(Language.English)
            NotificationTopicsManager.subscribeToLanguage()
            startActivity(intent)
            finish()
        }
    }

    private fun makeIntentForLoginActivity() : Intent {
        val intent = Intent(this, LoginActivity::class.java)
        // Forwards the four selection extras and the action unchanged, so LoginActivity gets what
        // this screen was launched with. Extras absent here arrive as null strings.
        intent.putExtra("kuwaitfinderandroid.selected.document.id", getIntent().getStringExtra("kuwaitfinderandroid.selected.document.id"))
        intent.putExtra("kuwaitfinderandroid.selected.text.search", getIntent().getStringExtra("kuwaitfinderandroid.selected.text.search"))
        intent.putExtra("kuwaitfinderandroid.selected.text.nearby", getIntent().getStringExtra("kuwaitfinderandroid.selected.text.nearby"))
        intent.putExtra("kuwaitfinderandroid.selected.notification.type", getIntent().getStringExtra("kuwaitfinderandroid.selected.notification.type"))
        intent.action = getIntent().action
        // Clears the existing task and back stack, so back does not return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        return intent
    }

    /**
     * onResume also runs right after onCreate, so a user who already chose a language is forwarded
     * at once without tapping.
     */
    override fun onResume() {
        super.onResume()
        if (Storage.isLanguageChosen()) {
            startActivity(makeIntentForLoginActivity())
            finish()
        }
    }

}
