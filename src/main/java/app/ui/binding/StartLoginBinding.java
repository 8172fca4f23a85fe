/*
 * Holds typed references to the log-in and sign-up controls of the start screen, whose root is a
 * RelativeLayout. inflate expands activity_start_login and hands the root to bind. bind checks
 * five ids in order and returns a binding only when all are present. Otherwise it throws an
 * exception naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Generated ViewBinding class for {@code activity_start_login.xml}.
 */
public final class StartLoginBinding implements ViewBinding
{
    /**
     * Unlike most layouts bound in this package, this root is a RelativeLayout, and getRoot
     * returns that type.
     */
    public final RelativeLayout rootView;

    public final Button loginButton;

    /**
     * The three sign-up controls are LinearLayouts rather than Buttons, so click listeners go on
     * the layouts themselves.
     */
    public final LinearLayout signUpButtonApple;

    public final LinearLayout signUpButtonFacebook;

    public final LinearLayout signUpButtonMail;

    public final TextView termsAndServiceText;

    /**
     * bind calls this constructor by position; the three LinearLayout parameters share a type, so
     * a swap would compile but misassign the buttons.
     */
    public StartLoginBinding(final RelativeLayout rootView, final Button loginButton,
                             final LinearLayout signUpButtonApple,
                             final LinearLayout signUpButtonFacebook,
                             final LinearLayout signUpButtonMail,
                             final TextView termsAndServiceText)
    {
        this.rootView = rootView;
        this.loginButton = loginButton;
        this.signUpButtonApple = signUpButtonApple;
        this.signUpButtonFacebook = signUpButtonFacebook;
        this.signUpButtonMail = signUpButtonMail;
        this.termsAndServiceText = termsAndServiceText;
    }

    /**
     * @return The root view of this instance.
     */
    @NonNull @Override public RelativeLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static StartLoginBinding bind(@NonNull final View rootView)
    {
        // i tracks the id being looked up, so a failure reports the first missing one in the order
        // login, apple, facebook, mail, terms.
        int i;

        i = R.id.login_button;

        final Button loginButton =
                (Button) ViewBindings.findChildViewById(rootView, i);
        if (loginButton != null)
        {
            i = R.id.sign_up_button_apple;

            final LinearLayout signUpButtonApple =
                    (LinearLayout) ViewBindings.findChildViewById(rootView, i);
            if (signUpButtonApple != null)
            {
                i = R.id.sign_up_button_facebook;

                final LinearLayout signUpButtonFacebook =
                        (LinearLayout) ViewBindings.findChildViewById(rootView, i);
                if (signUpButtonFacebook != null)
                {
                    i = R.id.sign_up_button_mail;

                    final LinearLayout signUpButtonMail =
                            (LinearLayout) ViewBindings.findChildViewById(rootView, i);
                    if (signUpButtonMail != null)
                    {
                        i = R.id.terms_and_service_text;

                        final TextView termsAndServiceText =
                                (TextView) ViewBindings.findChildViewById(rootView, i);
                        if (termsAndServiceText != null)
                        {
                            // The cast requires a RelativeLayout root; any other root type throws
                            // a ClassCastException.
                            return new StartLoginBinding((RelativeLayout) rootView, loginButton,
                                    signUpButtonApple, signUpButtonFacebook, signUpButtonMail,
                                    termsAndServiceText);
                        }
                    }
                }
            }
        }
        // If only terms_and_service_text is missing, i is R.id.terms_and_service_text and the
        // message names it.
        final String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static StartLoginBinding inflate(@NonNull final LayoutInflater inflater)
    {
        // Inflates without a parent and leaves the view unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static StartLoginBinding inflate(@NonNull final LayoutInflater inflater,
                                            @Nullable final ViewGroup parent,
                                            final boolean attachToParent)
    {
        // attachToRoot false makes the inflater return the layout root, which bind casts and
        // inspects.
        final View root = inflater.inflate(
                R.layout.activity_start_login, parent, false);
        if (attachToParent)
        {
            // Attachment is manual; attachToParent true with a null parent throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }
}
