/*
 * Groups video driver settings; the Z9 driver's keep their defaults when the JSON leaves them out.
 */
package z9.config.video;

public class VideoDriverConfigs {
    public Z9VideoDriverConfig z9VideoDriverConfig = new Z9VideoDriverConfig();

    public Z9VideoDriverConfig getZ9VideoDriverConfig() {
        return z9VideoDriverConfig;
    }
}
