/*
 * A fixed set of models, copied at construction; accepts tests membership by equality.
 */
package z9.om.dev;

import java.util.List;

/** The device models a driver accepts. */
public class DevModRestriction {
    private final List<DevMod> devMods;

    public DevModRestriction(DevMod... devMods) {
        this.devMods = List.of(devMods);
    }

    public boolean accepts(DevMod devMod) {
        return devMods.contains(devMod);
    }
}
