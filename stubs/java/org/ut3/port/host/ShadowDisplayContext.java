/*
 * Every context, even one without a display, answers with the default display.
 */
package org.ut3.port.host;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Stand-in for the display association of an activity's context, which the Robolectric host
 * leaves out: {@code getDisplay()} answers with the device's one display. The rest of
 * Robolectric's own shadow of the class stays.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDisplayContext extends ShadowContextImpl {
    @Implementation
    protected Display getDisplay() {
        return ShadowDisplay.getDefaultDisplay();
    }
}
