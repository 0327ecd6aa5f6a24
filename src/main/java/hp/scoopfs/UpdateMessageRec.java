/*
 * An immutable record pairing a file path with that file's bytes. Named constructor parameters let
 * ref_send deserialize it by field name.
 */
package hp.scoopfs;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.ref_send.Record;
import org.ref_send.deserializer;
import org.ref_send.name;

public class UpdateMessageRec implements Record, Serializable {
    private static final long serialVersionUID = 1L;

    public final String filepath;
    public final ByteArray bytes;

    @deserializer
    public UpdateMessageRec(@name ("filepath") String filepath,
                            @name ("bytes") ByteArray bytes)
    {
        this.filepath = filepath;
        this.bytes = bytes;
    }

    public static UpdateMessageRec make(String filepath, ByteArray bytes) {
        return new UpdateMessageRec(filepath, bytes);
    }
}
