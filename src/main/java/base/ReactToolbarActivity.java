package base;

import android.os.Bundle;

/**
 * A React screen under a toolbar. React can hand it new properties while it shows, and
 * subclasses hook into onDone for the toolbar's done action.
 */
public class ReactToolbarActivity extends ReactBaseActivity {

  public void onDone() {
  }

  /** Adds the params to the properties of the running component. */
  public void passParams(ReactToolbarActivity activity, Bundle params) {
    Bundle props = activity.getReactRootView().getAppProperties();
    if (props == null) {
      props = new Bundle();
    }
    props.putAll(params);
    activity.getReactRootView().setAppProperties(props);
  }
}
