/*
 * Immutable record announcing an attachment by size, id and updater facet. The @deserializer
 * constructor's @name parameters let it be rebuilt from named fields. size is a boxed Long, so it
 * can be null.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class AttachmentHeaderRec implements Record, Serializable {
    private static final long serialVersionUID = 1L;
    public final String id;
    public final FileUpdaterFacet updater;
    public final Long size;
    
    @deserializer
    public AttachmentHeaderRec(@name("size")Long size, @name("id")String id, @name("updater")FileUpdaterFacet updater) {
        super();
        this.id = id;
        this.updater = updater;
        this.size = size;
    }
}
