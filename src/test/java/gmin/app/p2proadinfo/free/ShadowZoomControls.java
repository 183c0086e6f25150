package gmin.app.p2proadinfo.free;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

// Host configuration: Robolectric's ZoomButtonsController has no controls, which osmdroid 5.1 enables on each zoom
@Implements(ZoomButtonsController.class)
public class ShadowZoomControls extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
