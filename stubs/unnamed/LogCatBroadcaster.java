// Stand-in for the building IDE's log relay: no IDE listens here, so it does nothing.
package unnamed;

import android.content.Context;

public final class LogCatBroadcaster {

    public static void start(Context context) {
    }
}
