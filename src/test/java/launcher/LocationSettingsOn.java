/*
 * Under Robolectric, @Implements makes LocationServices' static factory methods return these
 * clients, which answer locally. The settings check succeeds at once. Geofences added through the
 * geofencing client go into two static maps keyed by request id, and enter later sends each
 * matching fence's PendingIntent with the extras a geofence event carries. The fused client
 * forwards the app's LocationCallbacks to GPS updates on the Context's LocationManager, and the
 * updates map ties each callback to its listener so it can be removed later. All three maps are
 * static, so their contents are shared by every client in the process until removed.
 */
package launcher;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's location service, which Play services answers for (robolectric.properties): location
 * settings are on, geofences are kept until the phone enters one ({@link #enter}), and the fused
 * location provider gives the phone's own GPS fixes (Android's LocationManager, which Robolectric's
 * shadow feeds).
 */
@Implements(LocationServices.class)
public class LocationSettingsOn {
    /** The geofences Play services holds, by request id, with the PendingIntent each fires. */
    public static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    /**
     * Kept in step with geofences: every id held in one map is held in the other, which
     * removeGeofences(PendingIntent) relies on.
     */
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();
    /** The app's location callbacks, with the LocationManager listener that hands each its fixes. */
    private static final Map<LocationCallback, LocationListener> updates = new LinkedHashMap<>();

    @Implementation
    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient() {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                // Every request, whatever it asks for, resolves at once with a success status.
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
                // A fence whose id is already held replaces the earlier one along with its
                // PendingIntent; adding "home" twice keeps one entry, which fires the second
                // request's intent.
                for (Geofence fence : request.getGeofences()) {
                    geofences.put(fence.getRequestId(), fence);
                    intents.put(fence.getRequestId(), intent);
                }
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> removeGeofences(PendingIntent intent) {
                // Drops every id whose intent equals the given one, then keeps only the fences
                // whose ids still have an intent; two fences added with intent A and one with B
                // leave just the B fence.
                intents.values().removeIf(intent::equals);
                geofences.keySet().retainAll(intents.keySet());
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> removeGeofences(List<String> ids) {
                // Ids that aren't held are ignored.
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

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // Each call builds a new client, but all of them share the static updates map, so a
        // callback registered through one client can be removed through another.
        return new PhoneFusedLocation((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        // The cast selects the Context overload; without it this call would resolve to itself and
        // recurse.
        return getFusedLocationProviderClient((Context) activity);
    }

    /** The calls the app makes: the last fix, and GPS updates to a callback until it is removed. */
    private static class PhoneFusedLocation implements FusedLocationProviderClient {
        private final LocationManager manager;

        PhoneFusedLocation(LocationManager manager) {
            this.manager = manager;
        }

        @Override public Task<Location> getLastLocation() {
            // Resolves with the LocationManager's last GPS fix, or null if none has been set.
            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        @Override public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // Wraps the callback so each GPS fix arrives as a LocationResult holding just that one
            // location.
            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            synchronized (updates) {
                // Removing any earlier registration first means that asking again with the same
                // callback replaces its listener instead of delivering each fix twice.
                removeLocationUpdates(callback);
                updates.put(callback, listener);
            }
            // The request's interval becomes the minimum time between fixes, a minimum distance of
            // 0 lets every fix through however close, and the listener runs on the given looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
            return Tasks.forResult(null);
        }

        @Override public Task<Void> removeLocationUpdates(LocationCallback callback) {
            synchronized (updates) {
                // A callback that was never registered, or is already removed, finds no listener,
                // and nothing happens.
                LocationListener listener = updates.remove(callback);
                if (listener != null) manager.removeUpdates(listener);
            }
            return Tasks.forResult(null);
        }

        @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return null; }
        /**
         * This and each call below throw UnsupportedOperationException, so any use of them fails
         * at once instead of returning a task.
         */
        @Override public Task<Void> flushLocations() { throw new UnsupportedOperationException(); }
        @Override public Task<Location> getCurrentLocation(int priority, CancellationToken token) { throw new UnsupportedOperationException(); }
        @Override public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) { throw new UnsupportedOperationException(); }
        @Override public Task<Location> getLastLocation(LastLocationRequest request) { throw new UnsupportedOperationException(); }
        @Override public Task<LocationAvailability> getLocationAvailability() { throw new UnsupportedOperationException(); }
        @Override public Task<Void> removeLocationUpdates(PendingIntent intent) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> removeLocationUpdates(com.google.android.gms.location.LocationListener listener) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest request, com.google.android.gms.location.LocationListener listener, Looper looper) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, com.google.android.gms.location.LocationListener listener) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> setMockLocation(Location location) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> setMockMode(boolean mockMode) { throw new UnsupportedOperationException(); }
    }

    /** The phone enters [location]: each geofence around it that waits for an entry fires, as Play services sends it. */
    public static void enter(Context context, Location location) throws PendingIntent.CanceledException {
        // Fences stay in the maps after firing, so a later enter at the same place fires them
        // again until they are removed.
        for (Geofence fence : geofences.values()) {
            float[] metres = new float[1];
            Location.distanceBetween(fence.getLatitude(), fence.getLongitude(), location.getLatitude(), location.getLongitude(), metres);
            // Skips fences farther away than their radius or without the ENTER bit in their
            // transition mask; a fence of radius 100 m fires for a location 80 m off but not for
            // one 120 m off.
            if (metres[0] > fence.getRadius() || (fence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) == 0) continue;
            // The fence is flattened to bytes through a Parcel, so it must be Parcelable or the
            // cast throws ClassCastException; the parcel is recycled once its bytes are copied
            // out.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            ArrayList<byte[]> list = new ArrayList<>();
            list.add(parcel.marshall());
            parcel.recycle();
            // Sends the intent registered under the fence's id, carrying the transition, the list
            // of parcelled fences and the location that set it off, under the extra keys of a
            // geofence event.
            intents.get(fence.getRequestId()).send(context, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        }
    }
}
