/*
 * A dev entity whose constructor fixes its type to CAMERA.
 */
package z9.om.dev.types;

import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Camera extends Dev {
    public Camera() {
        setDevType(DevType.CAMERA);
    }
}
