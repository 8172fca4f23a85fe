/*
 * Holds references to a notification settings view tree: six switches, two text views and two
 * RelativeLayout rows under a LinearLayout root. There is no inflate method, so callers pass a
 * root they inflated themselves to bind, which looks up all ten children in a fixed order. Either
 * every view is found and the binding is built from them, or bind throws a NullPointerException
 * naming the first id that was not found. A partly filled binding is never returned from bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class NotificationSettingsBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final Switch coriderNotification;

    @NonNull
    public final TextView description;

    @NonNull
    public final Switch friendRequests;

    @NonNull
    public final TextView friendsTrainingsTitle;

    @NonNull
    public final Switch liveTracking;

    @NonNull
    public final RelativeLayout liveTrackingLayout;

    @NonNull
    public final Switch nearStableNotifications;

    @NonNull
    public final Switch trainingDoneNotification;

    @NonNull
    public final RelativeLayout trainingDoneRel;

    @NonNull
    public final Switch weeklySummary;

    /**
     * Takes all ten views in the order bind finds them and checks none of them, so a direct call
     * can build a binding from views of any tree.
     */
    public NotificationSettingsBinding(@NonNull LinearLayout rootView,
            @NonNull Switch coriderNotification, @NonNull TextView description,
            @NonNull Switch friendRequests, @NonNull TextView friendsTrainingsTitle,
            @NonNull Switch liveTracking, @NonNull RelativeLayout liveTrackingLayout,
            @NonNull Switch nearStableNotifications, @NonNull Switch trainingDoneNotification,
            @NonNull RelativeLayout trainingDoneRel, @NonNull Switch weeklySummary) {
        this.rootView = rootView;
        this.coriderNotification = coriderNotification;
        this.description = description;
        this.friendRequests = friendRequests;
        this.friendsTrainingsTitle = friendsTrainingsTitle;
        this.liveTracking = liveTracking;
        this.liveTrackingLayout = liveTrackingLayout;
        this.nearStableNotifications = nearStableNotifications;
        this.trainingDoneNotification = trainingDoneNotification;
        this.trainingDoneRel = trainingDoneRel;
        this.weeklySummary = weeklySummary;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NotificationSettingsBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // If, for example, live_tracking_layout is absent, the five lookups before it succeed and
        // the sixth breaks out with id still set to it, so the exception names
        // live_tracking_layout even if later views are missing too.
        missingId: {
            id = R.id.corider_notification;
            // Each lookup returns null rather than throwing when the id is missing, which lets the
            // block stop at the failing id.
            Switch coriderNotification = ViewBindings.findChildViewById(rootView, id);
            if (coriderNotification == null) {
                break missingId;
            }

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.friend_requests;
            Switch friendRequests = ViewBindings.findChildViewById(rootView, id);
            if (friendRequests == null) {
                break missingId;
            }

            id = R.id.friends_trainings_title;
            TextView friendsTrainingsTitle = ViewBindings.findChildViewById(rootView, id);
            if (friendsTrainingsTitle == null) {
                break missingId;
            }

            id = R.id.live_tracking;
            Switch liveTracking = ViewBindings.findChildViewById(rootView, id);
            if (liveTracking == null) {
                break missingId;
            }

            id = R.id.live_tracking_layout;
            RelativeLayout liveTrackingLayout = ViewBindings.findChildViewById(rootView, id);
            if (liveTrackingLayout == null) {
                break missingId;
            }

            id = R.id.nearStableNotifications;
            Switch nearStableNotifications = ViewBindings.findChildViewById(rootView, id);
            if (nearStableNotifications == null) {
                break missingId;
            }

            id = R.id.trainingDoneNotification;
            Switch trainingDoneNotification = ViewBindings.findChildViewById(rootView, id);
            if (trainingDoneNotification == null) {
                break missingId;
            }

            id = R.id.trainingDoneRel;
            RelativeLayout trainingDoneRel = ViewBindings.findChildViewById(rootView, id);
            if (trainingDoneRel == null) {
                break missingId;
            }

            id = R.id.weekly_summary;
            Switch weeklySummary = ViewBindings.findChildViewById(rootView, id);
            if (weeklySummary == null) {
                break missingId;
            }

            // The root must be a LinearLayout; the cast throws ClassCastException for any other
            // type after all ten lookups succeed.
            return new NotificationSettingsBinding((LinearLayout) rootView, coriderNotification,
                    description, friendRequests, friendsTrainingsTitle, liveTracking,
                    liveTrackingLayout, nearStableNotifications, trainingDoneNotification,
                    trainingDoneRel, weeklySummary);
        }
        // Converts the failing numeric id into its package:id/entry name so the message identifies
        // the view that the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
