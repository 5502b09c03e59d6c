/*
 * Records, for one synced object and one destination, what that destination holds. The destination
 * is named by a type and a string id, and the object by a kind and a unid. These are plain values
 * rather than relations, so a row can outlive either side.
 */
package z9.om.sync;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/** What was last sent of one object to one destination: remoteTag says which content, remoteExtra its id there. */
@Entity
public class SyncStateElement {
    @Id @GeneratedValue
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private SyncDestinationType destType;
    /**
     * For DEV destinations the driver test stores the dev's unid as text here.
     */
    private String destId;
    @Enumerated(EnumType.STRING)
    private SyncObjType objType;
    private Integer objUnid;
    private String remoteTag;
    private String remoteExtra;

    public void setDestType(SyncDestinationType destType) { this.destType = destType; }
    public void setDestId(String destId) { this.destId = destId; }
    public SyncObjType getObjType() { return objType; }
    public void setObjType(SyncObjType objType) { this.objType = objType; }
    public Integer getObjUnid() { return objUnid; }
    public void setObjUnid(Integer objUnid) { this.objUnid = objUnid; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
    public String getRemoteExtra() { return remoteExtra; }
    public void setRemoteExtra(String remoteExtra) { this.remoteExtra = remoteExtra; }
}
