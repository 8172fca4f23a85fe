// Stand-in for the gesture handler library's gesture-enabled React root view (package ellera in the
// app): without the JavaScript side there are no gestures to route, so it is a plain ReactRootView.
package ellera

import android.content.Context
import com.facebook.react.ReactRootView

class ElleRaRootView(context: Context) : ReactRootView(context)
