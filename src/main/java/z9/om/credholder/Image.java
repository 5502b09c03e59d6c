/*
 * An embeddable byte array, stored as a large object in the columns of the owning entity.
 */
package z9.om.credholder;

import javax.persistence.Embeddable;
import javax.persistence.Lob;

@Embeddable
public class Image {
    @Lob
    private byte[] bytes;

    public byte[] getBytes() { return bytes; }
    public void setBytes(byte[] bytes) { this.bytes = bytes; }
}
