package z9.config.video;

public class Z9VideoDriverConfig {
    /** Cameras are added, renamed and removed to match the VMS. */
    public boolean autoSyncCameras;

    public boolean isAutoSyncCameras() {
        return autoSyncCameras;
    }
}
