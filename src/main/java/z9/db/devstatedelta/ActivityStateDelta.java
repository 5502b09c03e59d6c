package z9.db.devstatedelta;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;

/** Sets the activity of one aspect of a dev. */
public class ActivityStateDelta {
    public final DevAspect devAspect;
    public final ActivityState activityState;

    public ActivityStateDelta(DevAspect devAspect, ActivityState activityState) {
        this.devAspect = devAspect;
        this.activityState = activityState;
    }
}
