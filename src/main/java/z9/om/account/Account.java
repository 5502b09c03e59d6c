/*
 * A JPA entity holding only its generated unid; devs and credential holders refer to it.
 */
package z9.om.account;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Account {
    @Id @GeneratedValue
    private Integer unid;

    public Integer getUnid() { return unid; }
}
