package z9.om.dev.types;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

/** A video management system; its address is the dev's, and its password holds the API key. */
@Entity
public class VMS extends Dev {
    private Integer port;
    @Enumerated(EnumType.STRING)
    private VMSCommType commType;
    private String password;

    public VMS() {
        setDevType(DevType.VMS);
    }

    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public VMSCommType getCommType() { return commType; }
    public void setCommType(VMSCommType commType) { this.commType = commType; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
