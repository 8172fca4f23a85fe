package launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's location service, which Play services answers for (robolectric.properties): location
 * settings are on, and geofences are kept until the phone enters one ({@link #enter}).
 */
@Implements(LocationServices.class)
public class LocationSettingsOn {
    /** The geofences Play services holds, by request id, with the PendingIntent each fires. */
    public static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    @Implementation
    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient() {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
            }

            @Override
            public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
                return null;
            }
        };
    }

    @Implementation
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient() {
            @Override
            public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
                for (Geofence fence : request.getGeofences()) {
                    geofences.put(fence.getRequestId(), fence);
                    intents.put(fence.getRequestId(), intent);
                }
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> removeGeofences(PendingIntent intent) {
                intents.values().removeIf(intent::equals);
                geofences.keySet().retainAll(intents.keySet());
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> removeGeofences(List<String> ids) {
                geofences.keySet().removeAll(ids);
                intents.keySet().removeAll(ids);
                return Tasks.forResult(null);
            }

            @Override
            public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
                return null;
            }
        };
    }

    /** The phone enters [location]: each geofence around it that waits for an entry fires, as Play services sends it. */
    public static void enter(Context context, Location location) throws PendingIntent.CanceledException {
        for (Geofence fence : geofences.values()) {
            float[] metres = new float[1];
            Location.distanceBetween(fence.getLatitude(), fence.getLongitude(), location.getLatitude(), location.getLongitude(), metres);
            if (metres[0] > fence.getRadius() || (fence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) == 0) continue;
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            ArrayList<byte[]> list = new ArrayList<>();
            list.add(parcel.marshall());
            parcel.recycle();
            intents.get(fence.getRequestId()).send(context, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        }
    }
}
