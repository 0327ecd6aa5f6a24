/*
 * Receives a file of announced size as a series of byte chunks appended to a holder file, and
 * tells a listener once the file is complete. The constructor registers the acceptor with the
 * ServerMgr under "fileacceptor" and creates the holder file. For a size of zero or less it
 * notifies the listener at once by eventual send. Chunks come in through accept, or through
 * doEntity, which reads accept's result immediately. Results are strings, and "" means the chunk
 * was stored.
 */
package hp.scoopfs;

import hp.fred.ServerMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class FileAcceptorX implements Serializable, FileAcceptor {

    private static final long serialVersionUID = 1L;
    private final File holder;
    private final Promise<FileAcceptorListener> listener;
    private final long size;
    
    private FileAcceptorX(long size, final File holder, FileAcceptorListener listener, ServerMgr svrMgr, Eventual __) {
        super();
        this.listener = Eventual.ref(listener);
        this.size = size;
        this.holder = holder;
        svrMgr.registerObj(this, __.__(this), "fileacceptor");
        // A holder that already has content is only reported with a stack trace; chunks are still
        // appended after the existing bytes.
        if (holder.exists() && holder.length() > 0){
            Log.println("acceptor file nonzero!");
            try {
                throw new Exception("file nonzero");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            holder.createNewFile();
        } catch (Exception e) {
            Log.println("file acceptor make err");
            e.printStackTrace();
        }
        if (size <= 0) {
            __.__(listener).fileAccepted(this, holder);
        }
    }

    public static FileAcceptor make(long size, File receivedFile, FileAcceptorListener fileAcceptorListener, ServerMgr svrMgr, Eventual __) {
        return new FileAcceptorX(size, receivedFile, fileAcceptorListener, svrMgr, __);
    }
    
    private void printTooMuchData(String holderPath, long size, long holderLen, long arrayLen) {
        Log.println("fileacceptor too much data");
        Log.println("filePath: " + holderPath);
        Log.println("intended size: " + size);
        Log.println("current size: " + holderLen);
        Log.println("new data size: " + arrayLen);
    }

    @Override
    public Promise<String> accept(ByteArray array) {
        // The holder's length on disk is the only progress counter. Example: with size 100, 80
        // bytes stored and a 30-byte chunk, all 30 bytes are written, reaching 110; the listener
        // is notified and "too many bytes" is returned. A later chunk finds 110 not below 100 and
        // is refused without being written.
        if (holder.length() < size) {
            FileOutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(holder, true);
                fileOut.write(array.toByteArray());
                fileOut.close();
                try {
                    if (holder.length() >= size) {
                        // Called directly on the near listener. A failure there is logged but does
                        // not change what accept returns.
                        Eventual.near(listener).fileAccepted(this, holder);
                    }
                } catch (Exception err) {
                    Log.println("problem with fileacceptorlistener");
                    err.printStackTrace();
                }
                if (holder.length() > size) {
                    Log.println("too many bytes in last entity, details:");
                    printTooMuchData(holder.getAbsolutePath(), size, holder.length(), array.length());
                    return Eventual.ref("too many bytes");
                }
                return Eventual.ref("");
            } catch (Exception exn) {
                FileTools.close(fileOut);
                Log.println("fileacceptor error: ");
                exn.printStackTrace();
                // On a write error the exception text becomes the result string.
                return Eventual.ref(exn.toString());
            }
        } else {
            printTooMuchData(holder.getAbsolutePath(), size, holder.length(), array.length());
            return Eventual.ref("sending more data than size says");
        }
    }

    @Override
    public void log() {
        Log.println("File Acceptor status: "+
                "intendedSize: "+size+
                " Actual size: "+holder.length());
        
    }

    @Override
    public Promise<Serializable> doEntity(ByteArray entity) {
        Log.println("FileAcceptor got entity");
        Promise<String> res = accept(entity);
        
        try {
            // Every branch of accept returns a fulfilled promise, so call() yields its string
            // synchronously.
            return Eventual.ref(res.call());
        } catch (Exception e) {
            Log.println("FileAcceptor bad cast " + e);
            return Eventual.ref("FileAcceptor bad cast");
        }
    }

    @Override
    public Promise<Serializable> doit(String message, ConstArray<Serializable> arguments) {
        // Only entity chunks are handled; any other message is logged and answered with null.
        Log.println("Error: FileAcceptor got nonEnt meesage:" + message);
        return null;
    }

}
