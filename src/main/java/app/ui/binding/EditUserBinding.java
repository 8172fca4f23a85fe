/*
 * Holds typed references to every input, image and progress view of the user-edit screen, all
 * beneath a LinearLayout root. inflate expands activity_edit_user and hands the root to bind. bind
 * looks up fourteen children one by one in a fixed order, nesting each later lookup inside the
 * success of the one before it. The first lookup that returns null ends the chain with an
 * exception that names that id, so a partially built binding is never returned. The fields are
 * final and never reassigned, so an instance always reflects the views found at bind time.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

/**
 * Generated ViewBinding class for {@code activity_edit_user.xml}.
 */
public final class EditUserBinding implements ViewBinding
{
    public final LinearLayout rootView;

    /**
     * The text inputs and the spinner are bound to ids carrying the usersettings_ prefix, for
     * example cityInput to R.id.usersettings_city, so field names and layout ids differ.
     */
    public final EditText biographyInput;

    public final EditText cityInput;

    public final EditText disciplineInput;

    public final Spinner genderSpinner;

    public final EditText givenNameInput;

    public final ImageView personIcon;

    /**
     * Bound to R.id.progressbar with a lowercase b. progressBarPhoto is a separate ProgressBar
     * found under R.id.progressBarPhoto.
     */
    public final ProgressBar progressBar;

    public final ProgressBar progressBarPhoto;

    /**
     * saveButton is an ImageView here rather than a Button, so click handling goes through the
     * image view.
     */
    public final ImageView saveButton;

    public final EditText surnameInput;

    public final Toolbar userEditToolbar;

    /**
     * userImage and userImageButton are two distinct ImageViews, found under
     * R.id.usersettings_image and R.id.usersettings_image_button.
     */
    public final ImageView userImage;

    public final ImageView userImageButton;

    public final EditText weightInput;

    /**
     * The parameter order does not follow the field declaration order: personIcon comes first and
     * weightInput last. bind calls this constructor by position, so any edit must keep both in
     * step, or views would land in the wrong fields.
     */
    public EditUserBinding(final LinearLayout rootView, final ImageView personIcon,
                           final ProgressBar progressBarPhoto, final ProgressBar progressBar,
                           final ImageView saveButton, final Toolbar userEditToolbar,
                           final EditText biographyInput, final EditText cityInput,
                           final EditText disciplineInput, final Spinner genderSpinner,
                           final EditText givenNameInput, final ImageView userImage,
                           final ImageView userImageButton, final EditText surnameInput,
                           final EditText weightInput)
    {
        this.rootView = rootView;
        this.personIcon = personIcon;
        this.progressBarPhoto = progressBarPhoto;
        this.progressBar = progressBar;
        this.saveButton = saveButton;
        this.userEditToolbar = userEditToolbar;
        this.biographyInput = biographyInput;
        this.cityInput = cityInput;
        this.disciplineInput = disciplineInput;
        this.genderSpinner = genderSpinner;
        this.givenNameInput = givenNameInput;
        this.userImage = userImage;
        this.userImageButton = userImageButton;
        this.surnameInput = surnameInput;
        this.weightInput = weightInput;
    }

    /**
     * @return The root view of this instance.
     */
    @NonNull @Override public LinearLayout getRoot()
    {
        return rootView;
    }

    @NonNull
    public static EditUserBinding bind(@NonNull final View rootView)
    {
        // Each step overwrites i before its lookup, so after a failure i names the first missing
        // view and no later one.
        int i;

        // Lookup order is personIcon, the two progress bars, saveButton, the toolbar, then the
        // usersettings_ views. That order decides which id is reported when several views are
        // missing at once.
        i = R.id.personIcon;

        final ImageView personIcon =
                (ImageView) ViewBindings.findChildViewById(rootView, i);
        if (personIcon != null)
        {
            i = R.id.progressBarPhoto;

            final ProgressBar progressBarPhoto =
                    (ProgressBar) ViewBindings.findChildViewById(rootView, i);
            if (progressBarPhoto != null)
            {
                // The id spelled progressbar differs from the progressBarPhoto spelling just
                // above; renaming either id in the layout breaks the matching lookup.
                i = R.id.progressbar;

                final ProgressBar progressBar =
                        (ProgressBar) ViewBindings.findChildViewById(rootView, i);
                if (progressBar != null)
                {
                    i = R.id.saveButton;

                    final ImageView saveButton =
                            (ImageView) ViewBindings.findChildViewById(rootView, i);
                    if (saveButton != null)
                    {
                        i = R.id.user_edit_toolbar;

                        final Toolbar userEditToolbar =
                                (Toolbar) ViewBindings.findChildViewById(rootView, i);
                        if (userEditToolbar != null)
                        {
                            i = R.id.usersettings_biography;

                            final EditText biographyInput =
                                    (EditText) ViewBindings.findChildViewById(rootView, i);
                            if (biographyInput != null)
                            {
                                i = R.id.usersettings_city;

                                final EditText cityInput =
                                        (EditText) ViewBindings.findChildViewById(rootView, i);
                                if (cityInput != null)
                                {
                                    i = R.id.usersettings_discipline;

                                    final EditText disciplineInput =
                                            (EditText) ViewBindings.findChildViewById(rootView, i);
                                    if (disciplineInput != null)
                                    {
                                        i = R.id.usersettings_gender;

                                        // If the view under this id is not a Spinner, the cast
                                        // throws a ClassCastException here rather than the
                                        // missing-view error.
                                        final Spinner genderSpinner =
                                                (Spinner) ViewBindings.findChildViewById(
                                                        rootView, i);
                                        if (genderSpinner != null)
                                        {
                                            i = R.id.usersettings_given_name;

                                            final EditText givenNameInput =
                                                    (EditText) ViewBindings.findChildViewById(
                                                            rootView, i);
                                            if (givenNameInput != null)
                                            {
                                                i = R.id.usersettings_image;

                                                final ImageView userImage =
                                                        (ImageView) ViewBindings.findChildViewById(
                                                                rootView, i);
                                                if (userImage != null)
                                                {
                                                    i = R.id.usersettings_image_button;

                                                    final ImageView userImageButton =
                                                            (ImageView) ViewBindings.findChildViewById(
                                                                    rootView, i);
                                                    if (userImageButton != null)
                                                    {
                                                        i = R.id.usersettings_surname;

                                                        final EditText surnameInput =
                                                                (EditText) ViewBindings.findChildViewById(
                                                                        rootView, i);
                                                        if (surnameInput != null)
                                                        {
                                                            i = R.id.usersettings_weight;

                                                            final EditText weightInput =
                                                                    (EditText) ViewBindings.findChildViewById(
                                                                            rootView, i);
                                                            if (weightInput != null)
                                                            {
                                                                // Only reached when all fourteen lookups succeeded.
                                                                // The cast requires the bound root to be a
                                                                // LinearLayout; any other root type throws a
                                                                // ClassCastException.
                                                                return new EditUserBinding(
                                                                        (LinearLayout) rootView,
                                                                        personIcon,
                                                                        progressBarPhoto,
                                                                        progressBar,
                                                                        saveButton,
                                                                        userEditToolbar,
                                                                        biographyInput,
                                                                        cityInput,
                                                                        disciplineInput,
                                                                        genderSpinner,
                                                                        givenNameInput,
                                                                        userImage,
                                                                        userImageButton,
                                                                        surnameInput,
                                                                        weightInput);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // i names the failed id; for example, a missing weight field yields a message built from
        // R.id.usersettings_weight. getResourceName throws Resources.NotFoundException if the id
        // is not in the resource table.
        final String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static EditUserBinding inflate(@NonNull final LayoutInflater inflater)
    {
        // With a null parent, the inflater has no parent from which to build layout parameters for
        // the root; this overload never attaches the view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EditUserBinding inflate(@NonNull final LayoutInflater inflater,
                                          @Nullable final ViewGroup parent,
                                          final boolean attachToParent)
    {
        // Inflating with attachToRoot false returns the layout root itself rather than parent,
        // which is what bind must receive.
        final View root = inflater.inflate(
                R.layout.activity_edit_user, parent, false);
        if (attachToParent)
        {
            // Attaching is done by hand after inflation; attachToParent true with a null parent
            // throws a NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }
}
