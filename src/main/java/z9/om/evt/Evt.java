/*
 * Persists one event as a single row: a code with an optional finer sub-code, both stored by enum
 * name, text fields, a decimal reading, and embedded columns for the dev and the video clip, so
 * reading an event needs no joins.
 */
package z9.om.evt;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import z9.om.dev.state.DevAspect;

/** An event; the dev and credential holder it names are kept as values. */
@Entity
public class Evt {
    @Id @GeneratedValue
    private Integer unid;
    /**
     * The driver test expects a restarted driver to rebuild its event watermark from the newest
     * value, cut to whole seconds.
     */
    private Date dbTime;
    @Enumerated(EnumType.STRING)
    private EvtCode evtCode;
    @Enumerated(EnumType.STRING)
    private EvtSubCode evtSubCode;
    /**
     * Set with sub-code EXTERNAL to a raw class name that no sub-code covers, such as Dog in the
     * driver test.
     */
    private String externalSubCodeText;
    private String data;
    @Enumerated(EnumType.STRING)
    private DevAspect devAspect;
    /**
     * Holds up to 19 digits, 6 after the point, so 0.75 reads back as 0.750000.
     */
    @Column(precision = 19, scale = 6)
    private BigDecimal rawValue;
    /**
     * Its unid goes to a devUnid column of this table.
     */
    @Embedded
    private EvtDevRef evtDevRef;
    private Integer credHolderUnid;
    @Embedded
    private EvtVideoClipRef evtVideoClipRef;

    public Date getDbTime() { return dbTime; }
    public void setDbTime(Date dbTime) { this.dbTime = dbTime; }
    public EvtCode getEvtCode() { return evtCode; }
    public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }
    public EvtSubCode getEvtSubCode() { return evtSubCode; }
    public void setEvtSubCode(EvtSubCode evtSubCode) { this.evtSubCode = evtSubCode; }
    public String getExternalSubCodeText() { return externalSubCodeText; }
    public void setExternalSubCodeText(String externalSubCodeText) { this.externalSubCodeText = externalSubCodeText; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }
    public BigDecimal getRawValue() { return rawValue; }
    public void setRawValue(BigDecimal rawValue) { this.rawValue = rawValue; }
    public void setEvtDevRef(EvtDevRef evtDevRef) { this.evtDevRef = evtDevRef; }
    public Integer getCredHolderUnid() { return credHolderUnid; }
    public void setCredHolderUnid(Integer credHolderUnid) { this.credHolderUnid = credHolderUnid; }
    public EvtVideoClipRef getEvtVideoClipRef() { return evtVideoClipRef; }
    public void setEvtVideoClipRef(EvtVideoClipRef evtVideoClipRef) { this.evtVideoClipRef = evtVideoClipRef; }
}
