/*
 * Shows the signed-in user's email and which sign-in methods (password, Facebook, Apple) are
 * attached, and lets the user change the email or link and unlink those methods. onCreate builds
 * the view binding and an AccountSettingsManager that shares this activity's CallbackManager, then
 * wires the click listeners. Each click handler passes the user captured at binding time to the
 * manager. Its Boolean callback updates the checkmark and sends an analytics event only on
 * success. onActivityResult hands activity results to the same CallbackManager.
 */
package horse.schvung.equilab.settings

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsSetting
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsSetting.Accounts.Change
import horse.schvung.equilab.settings.AccountSettingsManager.AccountType

import app.ui.binding.ActivityAccountsBinding

import com.facebook.CallbackManager

class AccountsActivity : AppCompatActivity(){

    /**
     * Both are assigned in onCreate; touching either before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityAccountsBinding
    lateinit var authUtils: AccountSettingsManager

    /**
     * Created with the activity; the same instance goes to the manager and receives every result
     * from onActivityResult.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * On change email click.
     *
     * @param user The signed-in user
     * @param view The view where the event was fired.
     * @return Unit
     */
    fun onChangeEmailClick(user: FirebaseUser?, view: View){
        // Read when the button is tapped, not when the listener is bound.
        val newEmail = binding.newEmailInput.text.toString()
        // A null user does nothing and shows no message; an invalid address returns here after
        // isValidEmail has shown its toast.
        if(user != null && isValidEmail(newEmail)) {
            // The lambda's user parameter is a Boolean success flag that shadows the FirebaseUser
            // argument.
            authUtils.updateEmail(user, newEmail) { user ->
                if(user){
                    // The label and input change only after the manager reports success, so a
                    // failed update leaves the typed address in place for another try.
                    SegmentAnalyticsSetting.Accounts.ChangeEmail(newEmail).trackSettingEdited()
                    binding.currentEmailText.text = newEmail
                    binding.newEmailInput.text.clear()
                }
            }
        }
    }

    /**
     * On email account click.
     *
     * @param user The signed-in user
     * @param view The view where the event was fired.
     * @return Unit
     */
    fun onEmailAccountClick(user: FirebaseUser?, view: View){
        if(user != null) {
            // Whether the method is linked comes from the manager, not from the passed user. If it
            // is unlinked the tap links it; if it is linked the tap can only unlink it.
            if (!authUtils.hasPasswordProvider()) {
                authUtils.reauthenticateAndLink(user, AccountType.EMAILACCOUNT) { emailsucess ->
                    if (emailsucess) {
                        binding.mailCheckmark.visibility = View.VISIBLE
                        SegmentAnalyticsSetting.Accounts.EmailAccount(Change.Linked).trackSettingEdited()
                    }

                }
            } else if (user.providerData.size > 2) {
                // unlinking is only offered while more than two providers are attached
                authUtils.showUnlinkDialog(user, AccountType.EMAILACCOUNT) { emailsucess ->
                    if (emailsucess) {
                        binding.mailCheckmark.visibility = View.GONE
                        SegmentAnalyticsSetting.Accounts.EmailAccount(Change.Unlinked).trackSettingEdited()
                    }
                }
            }
        }
    }

    /**
     * On facebook account click.
     *
     * @param user The signed-in user
     * @param view The view where the event was fired.
     * @return Unit
     */
    fun onFacebookAccountClick(user: FirebaseUser?, view: View){
        // Same link-or-unlink flow as the email row. For example, with providerData.size equal to
        // 2, tapping a linked Facebook row does nothing.
        if(user != null) {
            if (!authUtils.hasFacebookProvider()) {
                authUtils.reauthenticateAndLink(user, AccountType.FACEBOOKACCOUNT) { sucess ->
                    if (sucess) {
                        binding.facebookCheckmark.visibility = View.VISIBLE
                        SegmentAnalyticsSetting.Accounts.FacebookAccount(Change.Linked).trackSettingEdited()
                    }
                }
            } else if (user.providerData.size > 2) {
                authUtils.showUnlinkDialog(user, AccountType.FACEBOOKACCOUNT) { sucess ->
                    if (sucess) {
                        binding.facebookCheckmark.visibility = View.GONE
                        SegmentAnalyticsSetting.Accounts.FacebookAccount(Change.Unlinked).trackSettingEdited()
                    }
                }
            }
        }
    }

    /**
     * On apple account click.
     *
     * @param user The signed-in user
     * @param view The view where the event was fired.
     * @return Unit
     */
    fun onAppleAccountClick(user: FirebaseUser?, view: View){
        // Same flow again; the row that triggers it is hidden by bindAccountActions.
        if(user != null) {
            if (!authUtils.hasAppleProvider()) {
                authUtils.reauthenticateAndLink(user, AccountType.APPLEACCOUNT) { sucess ->
                    if (sucess) {
                        binding.appleCheckmark.visibility = View.VISIBLE
                        SegmentAnalyticsSetting.Accounts.AppleAccount(Change.Linked).trackSettingEdited()
                    }
                }
            } else if (user.providerData.size > 2) {
                authUtils.showUnlinkDialog(user, AccountType.APPLEACCOUNT) { sucess ->
                    if (sucess) {
                        binding.appleCheckmark.visibility = View.GONE
                        SegmentAnalyticsSetting.Accounts.AppleAccount(Change.Unlinked).trackSettingEdited()
                    }
                }
            }
        }
    }

    /**
     * On navigation click.
     *
     * @param view The view where the event was fired.
     * @return Unit
     */
    fun onNavigationClick(view: View){
        // Closes this screen and returns to whatever started it.
        this.finish()
    }

    private fun bindEmail(){
        // The user is read once here; the listener keeps this snapshot. A null user shows an empty
        // email.
        val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
        binding.currentEmailText.text = user?.email ?: ""
        binding.changeEmailButton.setOnClickListener{onChangeEmailClick(user, it)}
    }

    private fun bindAccountActions(){
        // Captured once, like in bindEmail, so every provider click acts on the user present when
        // the screen was created.
        val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
        // The Apple row is hidden, but its checkmark is still set below.
        binding.appleLink.visibility = View.GONE

        // Sets the starting checkmarks; after this only the link and unlink callbacks change them.
        if(authUtils.hasPasswordProvider()) binding.mailCheckmark.visibility = View.VISIBLE else binding.mailCheckmark.visibility = View.GONE
        if(authUtils.hasFacebookProvider()) binding.facebookCheckmark.visibility = View.VISIBLE else binding.facebookCheckmark.visibility = View.GONE
        if(authUtils.hasAppleProvider()) binding.appleCheckmark.visibility = View.VISIBLE else binding.appleCheckmark.visibility = View.GONE

        binding.mailLink.setOnClickListener{onEmailAccountClick(user, it)}
        binding.facebookLink.setOnClickListener{onFacebookAccountClick(user, it)}
        binding.appleLink.setOnClickListener{onAppleAccountClick(user, it)}
    }

    /**
     * Returns true only for a non-empty string that matches Android's email pattern. For example,
     * "rider@" fails and shows a long toast.
     */
    private fun isValidEmail(email: String): Boolean {
        return if (
            (email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches())
        ) {
            true
        } else {
            Toast.makeText(this, getString(R.string.login_not_an_email_dialog_text), Toast.LENGTH_LONG)
                .show()
            false
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after super so the activity's own result handling still happens.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * On create.
     *
     * @param savedInstanceState The saved instance state
     * @return Unit
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountsBinding.inflate(layoutInflater)
        // Must come before bindAccountActions, which calls the manager's provider checks.
        authUtils = AccountSettingsManager(this, callbackManager)
        setContentView(binding.root)
        binding.toolbar.title = getString(R.string.general_account)
        binding.toolbar.navigationIcon =  ContextCompat.getDrawable(this, R.drawable.ic_baseline_arrow_back_ios_24)
        binding.toolbar.setNavigationOnClickListener{onNavigationClick(it)}

        // Both bind calls need binding and authUtils, so they stay after those assignments.
        bindAccountActions()
        bindEmail()
    }
}
