/*
 * Declares an overlay view that takes part in bindings: it publishes event and property-change
 * signals, registers or unregisters its children with an OverlayBindingActionService, and reacts
 * to match bindings. Event and PropertyChange are plain mutable payloads whose view field names
 * the overlay they come from.
 */
package pl.welnelix.gdynia.android.content.overlays.binding;

import pl.welnelix.gdynia.android.content.overlays.IOverlayView;
import pl.welnelix.gdynia.android.foliomodel.MatchOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {

    public Signal<Event> getEventSignal();

    public Signal<PropertyChange> getPropertyChangeSignal();

    public void registerChildrenForBinding(OverlayBindingActionService service);

    public void unregisterChildrenForBinding(OverlayBindingActionService service);

    public void handleMatch(MatchOverlayBinding match, boolean trackChanges);

    public static final class Event {
        public OnEventOverlayBinding.Type type;
        public IBindableOverlayView view;
    }

    public static final class PropertyChange {
        public String name;
        public String value;
        public IBindableOverlayView view;
    }
}
