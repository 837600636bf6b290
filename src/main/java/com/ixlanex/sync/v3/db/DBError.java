/*
 * JPA entity for one error message that belongs to a DBChange, kept in table ERROR; setChange
 * keeps the change's error set in step with this back reference.
 */
package com.ixlanex.sync.v3.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ERROR")
public class DBError implements Serializable {
    
    /* -[ Fields ]---------------------------------------------------------------------------------------------------- */

    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="ERROR_ID")
    private long id;
    
    /**
     * Owning side of the link, kept in ERROR_CHANGE_ID.
     */
    @ManyToOne
    @JoinColumn(name="ERROR_CHANGE_ID")
    private DBChange change;

    @Column(name="ERROR_MESSAGE")
    private String message;

    /* -[ Public methods ]--------------------------------------------------------------------------------------------- */

    public long getId() {
        return id;
    }
    
    public String getMessage() {
        return message;
    }
    
    public DBChange getChange() {
        return change;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /* -{ Relations: keep both sides of the association in sync }- */
    public void setChange(DBChange change) {
        // The change keeps its errors in a HashSet, and this class does not override equals or
        // hashCode, so the same DBError object is held once; the change's orphanRemoval deletes an
        // error that has been taken out of that set.
        if (this.change != null) { this.change.getErrors().remove(this); }
        this.change = change;
        if (this.change != null) { this.change.getErrors().add(this); }
    }
    /* -} --------------------------------------------------------------- */

    @Override
    public String toString() {
        return "DBError[id=" + id 
            + ", change=" + (change == null ? "null" : change.getId())
            + ", message=" + message
        + "]";
    }
}
