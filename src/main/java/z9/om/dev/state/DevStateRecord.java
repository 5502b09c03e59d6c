/*
 * Persists a state record that ties one dev and one aspect to a comm state and an activity state,
 * each stored by enum name, so renaming a constant leaves rows already written unreadable.
 */
package z9.om.dev.state;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import z9.om.dev.Dev;

/** The current state of one aspect of a dev. */
@Entity
public class DevStateRecord {
    @Id @GeneratedValue
    private Integer unid;
    /**
     * Many records may point at one dev; in the driver test each camera gets a PRIMARY and a MOVIE
     * record.
     */
    @ManyToOne
    private Dev dev;
    @Enumerated(EnumType.STRING)
    private DevAspect devAspect;
    @Enumerated(EnumType.STRING)
    private CommState commState;
    @Enumerated(EnumType.STRING)
    private ActivityState activityState;

    public void setDev(Dev dev) { this.dev = dev; }
    public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }
    public CommState getCommState() { return commState; }
    public void setCommState(CommState commState) { this.commState = commState; }
    public void setActivityState(ActivityState activityState) { this.activityState = activityState; }
}
