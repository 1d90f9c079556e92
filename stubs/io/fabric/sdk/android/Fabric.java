// Stand-in for Fabric's start-up: the Answers stand-in needs no set-up, so this does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
