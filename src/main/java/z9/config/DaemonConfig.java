package z9.config;

import z9.config.video.VideoDriverConfigs;

/** The daemon's configuration, read from a JSON file. */
public class DaemonConfig {
    public String jdbcUrl;
    public long pollIntervalMs = 5000;
    public VideoDriverConfigs videoDriverConfigs = new VideoDriverConfigs();
}
