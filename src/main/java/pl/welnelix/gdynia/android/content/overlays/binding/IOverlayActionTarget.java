/*
 * Declares an overlay that carries out an OverlayAction for a given trigger and reports finishing
 * or giving up through the ExecutionDelegate it is handed.
 */
package pl.welnelix.gdynia.android.content.overlays.binding;

import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OverlayAction;

public interface IOverlayActionTarget {
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type trigger);

    public static interface ExecutionDelegate {
        public void done();

        public void cancel();
    }
}
