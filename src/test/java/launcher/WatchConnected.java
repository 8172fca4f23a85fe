/*
 * Under Robolectric, @Implements makes Wearable's static client factories return these clients.
 * The node client reports one nearby watch. The message client records each message it is asked to
 * send in SENT and does not deliver it. The Activity overloads delegate to the Context ones, so
 * both give the same clients. Tests read SENT to see what reached the watch and must clear it
 * themselves, because it is static.
 */
package launcher;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's paired watch, which Play services connects (robolectric.properties): one nearby
 * watch, for a Context and an Activity alike, and the messages sent to it, kept in {@link #SENT}
 * as node id, path and text.
 */
@Implements(Wearable.class)
public class WatchConnected {
    public static final String WATCH = "watch-1";
    /**
     * Copy-on-write, so messages sent from other threads can be added while a test iterates the
     * list; each entry holds node id, path and the data as text.
     */
    public static final List<String[]> SENT = new CopyOnWriteArrayList<>();

    @Implementation
    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override public Task<List<Node>> getConnectedNodes() {
                return Tasks.forResult(Collections.singletonList(new Node() {
                    @Override public String getId() { return WATCH; }
                    @Override public String getDisplayName() { return "Watch"; }
                    @Override public boolean isNearby() { return true; }
                }));
            }
            // These resolve as failed tasks holding UnsupportedOperationException rather than
            // throwing, so a caller sees the failure through the task.
            @Override public Task<Node> getLocalNode() { return Tasks.forException(new UnsupportedOperationException()); }
            @Override public Task<String> getCompanionPackageForNode(String node) { return Tasks.forException(new UnsupportedOperationException()); }
        };
    }

    @Implementation
    public static NodeClient getNodeClient(Activity activity) {
        // The cast selects the Context overload; without it this call would resolve to itself.
        return getNodeClient((Context) activity);
    }

    @Implementation
    public static MessageClient getMessageClient(Activity activity) {
        return getMessageClient((Context) activity);
    }

    @Implementation
    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override public Task<Integer> sendMessage(String node, String path, byte[] data) {
                // The bytes are decoded with the platform's default charset, and null data is kept
                // as null text.
                SENT.add(new String[] {node, path, data == null ? null : new String(data)});
                // The returned id is the list's size after adding, so the first message after a
                // clear gets 1 and the second gets 2.
                return Tasks.forResult(SENT.size());
            }
            @Override public Task<Integer> sendMessage(String node, String path, byte[] data, MessageOptions options) {
                // Options are ignored; the message is recorded just as the three-argument form
                // does.
                return sendMessage(node, path, data);
            }
            // Listeners are accepted but not kept, so nothing is ever delivered to them.
            @Override public Task<Void> addListener(OnMessageReceivedListener listener) { return Tasks.forResult(null); }
            @Override public Task<Void> addListener(OnMessageReceivedListener listener, android.net.Uri uri, int filter) { return Tasks.forResult(null); }
            @Override public Task<Boolean> removeListener(OnMessageReceivedListener listener) { return Tasks.forResult(true); }
        };
    }
}
