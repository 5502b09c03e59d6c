package z9.om.evt;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** The dev an event names, kept as values so the event outlives it. */
@Embeddable
public class EvtDevRef {
    @Column(name = "devUnid")
    private Integer unid;

    public void setUnid(Integer unid) { this.unid = unid; }
}
