package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;

/** Sets a dev's comm state; the event is saved when the state changes. */
public class CommStateDelta {
    public final CommState commState;
    public final EvtBuilder evtBuilder;

    public CommStateDelta(CommState commState, EvtBuilder evtBuilder) {
        this.commState = commState;
        this.evtBuilder = evtBuilder;
    }
}
