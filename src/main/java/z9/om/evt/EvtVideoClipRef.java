package z9.om.evt;

import javax.persistence.Embeddable;

/** The VMS video clip an event links to. */
@Embeddable
public class EvtVideoClipRef {
    private String clipId;
    private String path;

    public void setClipId(String clipId) { this.clipId = clipId; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
