/*
 * Turns each published object into a constraint state and sends it on the bus: a ConstrainedState
 * carrying the controller's reason when the object is constrained, otherwise the shared
 * UnconstrainedState. The bus must be an EventChannel, since publish casts it.
 */
package app.dispatch;

import app.channel.EventChannel;
import app.channel.EventSink;
import app.constraint.ConstrainedState;
import app.constraint.ConstraintState;
import app.constraint.UnconstrainedState;

public final class EventPublisher {
    public final EventSink bus;
    public final ConstraintController checker;

    public EventPublisher(ConstraintController checker, EventSink bus) {
        this.checker = checker;
        this.bus = bus;
    }

    public final void publish(Object o) {
        ConstraintController controller = checker;
        ConstraintState state;
        if (controller.isConstrained(o)) {
            state = new ConstrainedState(controller.getReason());
        } else {
            state = UnconstrainedState.INSTANCE;
        }
        EventChannel channel = (EventChannel) bus;
        channel.send(state);
    }
}
