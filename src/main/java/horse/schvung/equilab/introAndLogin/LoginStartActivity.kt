/*
 * Shows the sign-up entry screen and sends taps to the email login, email sign-up or Facebook
 * login flows, logging analytics for each. On create it inflates the view binding, clears any
 * earlier Facebook session in the background, wires the three buttons and makes the terms text
 * clickable. The binding must be set before setupTermsText or any click handler reads
 * bindingNotNull. The Facebook flow shares callbackManager with onActivityResult and loadingDialog
 * with onDestroy.
 */
package horse.schvung.equilab.introAndLogin

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.ui.binding.StartLoginBinding
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import horse.schvung.equilab.R
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import com.google.firebase.inappmessaging.FirebaseInAppMessaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.facebook.login.LoginManager
import app.lannetro.AppPrefs
import app.lannetro.CrashReporter
import java.util.concurrent.CancellationException

class LoginStartActivity : AppCompatActivity() {

    /**
     * FacebookLoginHelper registers its login callback here, and onActivityResult feeds it
     * results; without that forwarding the callback would never fire.
     */
    val callbackManager: CallbackManager = CallbackManager.Factory.create()
    private var binding: StartLoginBinding? = null
    /**
     * Throws if read before onCreate assigns binding.
     */
    private val bindingNotNull: StartLoginBinding get() = binding!!
    /**
     * Created lazily by showLoadingDialog and reused on later calls.
     */
    var loadingDialog: Dialog? = null

    private fun onAlreadyMemberClicked(view: View?) {
        AnalyticsEvent.alreadyAMemberPressed.log()
        startActivity(Intent(this, LoginActivity::class.java))

    }

    private fun onJoinWithEmailClicked(view: View?) {
        AnalyticsEvent.joinWithEmailPressed.log()
        // Facebook sign-up sends the same event with a different method value.
        SegmentAnalyticsEvent.SignUpStarted.trackEvent(mapOf("method" to "Email"))
        startActivity(Intent(this, SignupActivity::class.java))

    }

    private fun onFacebookLoginClicked(view: View?) {
        showLoadingDialog()
        SegmentAnalyticsEvent.SignUpStarted.trackEvent(mapOf("method" to "Facebook"))
        // A null error means success, so the activity closes; any error only dismisses the dialog,
        // leaving the screen up for another try.
        FacebookLoginHelper().login(this, false, callbackManager) { error ->
            if (error == null) {
                finish()
            } else {
                loadingDialog?.dismiss()
            }
        }
    }

    private fun setupTermsText() {
        // Both phrases are put into the template and then searched for again, so the spans land
        // wherever the template places them.
        val fullText = getString(R.string.login_terms_privacy_text, "Terms & Conditions", "Privacy Policy")

        val termsClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://www.company.example/termsandconditions")

                startActivity(intent)
            }
        }

        val privacyClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://www.company.example/privacypolicy")
                startActivity(intent)
            }
        }

        val termsStartIndex = fullText.indexOf("Terms & Conditions", ignoreCase = true)
        // Span ends are start plus phrase length; for example, "Terms & Conditions" found at index
        // 10 spans 10 to 28, and "Privacy Policy" adds 14 to its start.
        val termsEndIndex = termsStartIndex + "Terms & Conditions".length
        val privacyStartIndex = fullText.indexOf("Privacy Policy", ignoreCase = true)
        val privacyEndIndex = privacyStartIndex + "Privacy Policy".length

        val spannableString = SpannableString(fullText).apply {
            setSpan(termsClickable, termsStartIndex, termsEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(privacyClickable, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        bindingNotNull.termsAndServiceText.apply {
            setText(spannableString, TextView.BufferType.SPANNABLE)
            // Without LinkMovementMethod, taps on the text would not reach the ClickableSpan
            // onClick handlers.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun showLoadingDialog() {
        // Reusing the dialog keeps repeated taps from stacking dialogs, though the content view is
        // inflated again on each call.
        val dialog = loadingDialog ?: Dialog(this)
        loadingDialog = dialog
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val view = layoutInflater.inflate(R.layout.dialog_loading_with_text, null)
        dialog.setContentView(view)

        // Skips showing on an activity that is finishing, whose window is being torn down.
        if (!isFinishing) {
            loadingDialog?.show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on so the Facebook login callback receives it.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme must be set before super.onCreate to apply to the inflated views.
        setTheme(R.style.NoStatusBar)
        super.onCreate(savedInstanceState)
        binding = StartLoginBinding.inflate(layoutInflater)
        setContentView(bindingNotNull.root)

        // Log out any previous Facebook session
        lifecycleScope.launch(Dispatchers.IO) {
            // The logout runs off the main thread; isActive skips it once the scope is cancelled,
            // and a cancellation is reported, not rethrown.
            try {
                if (isActive) {
                    LoginManager.getInstance().logOut()
                }
            } catch (e: CancellationException) {
                CrashReporter.logError(Throwable("Initial logout cancelled", e))
            }
        }

        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS)

        bindingNotNull.loginButton.setOnClickListener(this::onAlreadyMemberClicked)
        bindingNotNull.signUpButtonMail.setOnClickListener(this::onJoinWithEmailClicked)
        bindingNotNull.signUpButtonFacebook.setOnClickListener(this::onFacebookLoginClicked)

        setupTermsText()

        if (AppPrefs.isFirstOpen) {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    if (isActive) {
                        AnalyticsEvent.firstOpen.log()
                        // The flag is cleared only after logging, so a cancelled coroutine leaves
                        // it true and a later launch tries again.
                        AppPrefs.isFirstOpen = false
                    }
                } catch (e: CancellationException) {
                    CrashReporter.logError(Throwable("First open analytics cancelled", e))
                }
            }
        }

    }

    override fun onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog from outliving its window.
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog?.dismiss()
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from login or sign-up counts as another view.
        SegmentAnalyticsScreen.SignUp.trackScreen()
        // Set on resume and cleared in onPause, so in-app messages stay hidden only while this
        // screen is in front.
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(true)

    }


}
