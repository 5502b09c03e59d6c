/*
 * Parses the JSON config named by the first argument, opens the database at its JDBC URL, then
 * hands both to the Z9 video driver, whose threads join a "drivers" thread group.
 */
package z9.daemon;

import java.io.File;

import com.fasterxml.jackson.databind.ObjectMapper;

import z9.config.DaemonConfig;
import z9.db.DbFacade;
import z9.drivers.video.z9.Z9VideoDriver;

/** Starts the daemon: {@code Z9Daemon config.json}. It runs until stopped. */
public class Z9Daemon {
    public static void main(String[] args) throws Exception {
        DaemonConfig config = new ObjectMapper().readValue(new File(args[0]), DaemonConfig.class);
        Z9DaemonGlobals globals = new Z9DaemonGlobals(config, new DbFacade(config.jdbcUrl));
        new Z9VideoDriver().run(globals, new ThreadGroup("drivers"));
    }
}
