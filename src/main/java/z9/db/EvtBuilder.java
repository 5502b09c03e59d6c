/*
 * Fills in one Evt through chained setters, each returning this. Only z9.db can call build, so
 * events reach the database through DbFacade.saveEvt, which stamps the time and saves them.
 */
package z9.db;

import java.math.BigDecimal;

import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.state.DevAspect;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtSubCode;
import z9.om.evt.EvtVideoClipRef;

/** Builds an event for DbFacade.saveEvt. */
public class EvtBuilder {
    /**
     * One Evt per builder: build returns this same object each time.
     */
    private final Evt evt = new Evt();

    public EvtBuilder(EvtCode evtCode) {
        this(evtCode, null);
    }

    public EvtBuilder(EvtCode evtCode, EvtSubCode evtSubCode) {
        evt.setEvtCode(evtCode);
        evt.setEvtSubCode(evtSubCode);
    }

    public EvtBuilder dev(Dev dev) {
        EvtDevRef ref = new EvtDevRef();
        // Only the dev's unid is kept, in a new EvtDevRef, not the Dev entity.
        ref.setUnid(dev.getUnid());
        evt.setEvtDevRef(ref);
        return this;
    }

    public EvtBuilder data(String data) {
        evt.setData(data);
        return this;
    }

    public EvtBuilder externalSubCodeText(String text) {
        evt.setExternalSubCodeText(text);
        return this;
    }

    public EvtBuilder devAspect(DevAspect devAspect) {
        evt.setDevAspect(devAspect);
        return this;
    }

    public EvtBuilder rawValue(BigDecimal rawValue) {
        evt.setRawValue(rawValue);
        return this;
    }

    public EvtBuilder credHolder(CredHolder credHolder) {
        // Stores just the holder's unid; a holder not yet saved gives null.
        evt.setCredHolderUnid(credHolder.getUnid());
        return this;
    }

    public EvtBuilder evtVideoClipRef(EvtVideoClipRef ref) {
        evt.setEvtVideoClipRef(ref);
        return this;
    }

    Evt build() {
        return evt;
    }
}
