/*
 * Bundles the parsed configuration and the single DbFacade built in main, both final, so every
 * driver works against the same database access.
 */
package z9.daemon;

import z9.config.DaemonConfig;
import z9.db.DbFacade;

/** What the daemon hands its drivers. */
public class Z9DaemonGlobals {
    public final DaemonConfig daemonConfig;
    public final DbFacade dbFacade;

    public Z9DaemonGlobals(DaemonConfig daemonConfig, DbFacade dbFacade) {
        this.daemonConfig = daemonConfig;
        this.dbFacade = dbFacade;
    }
}
