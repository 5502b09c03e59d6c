/*
 * JPA entity for a device, arranged in a tree through physicalParent and physicalChildren.
 * DbFacade walks that tree to clear or delete state for a dev and everything under it. The type,
 * model and platform are stored as enum names, and account and parent link to other rows.
 */
package z9.om.dev;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.account.Account;

/** A device; its kinds share one table. */
@Entity
public class Dev {
    /**
     * Generated at save; with no setter, a new Dev has a null unid until then.
     */
    @Id @GeneratedValue
    private Integer unid;
    private Integer version;
    private String name;
    private String uuid;
    private String externalId;
    /**
     * EnumType.STRING stores constant names: renaming a constant leaves old rows unreadable, while
     * reordering does not.
     */
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    /**
     * Lazy, so getPhysicalParent may return a Hibernate proxy that needs an open session to load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Dev physicalParent;
    /**
     * This is the inverse side: the child's physicalParent sets the link in the database, so
     * adding to this list alone saves nothing. The list starts empty, so a new Dev has no children
     * to walk.
     */
    @OneToMany(mappedBy = "physicalParent")
    private List<Dev> physicalChildren = new ArrayList<>();
    private Date created;
    private Date lastModified;
    private Boolean enabled;
    private String address;
    private Integer node;
    /**
     * Stored in a column named partitionId rather than partition.
     */
    @Column(name = "partitionId")
    private Integer partition;
    /**
     * Eager by the JPA default for many-to-one, so loading a Dev loads its Account.
     */
    @ManyToOne
    private Account account;

    public Integer getUnid() { return unid; }
    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public Dev getPhysicalParent() { return physicalParent; }
    public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }
    public List<Dev> getPhysicalChildren() { return physicalChildren; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    public Date getLastModified() { return lastModified; }
    public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public Integer getNode() { return node; }
    public void setNode(Integer node) { this.node = node; }
    public Integer getPartition() { return partition; }
    public void setPartition(Integer partition) { this.partition = partition; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
}
