/*
 * Streams a local file to a remote acceptor over the ServerMgr entity channel in fixed-size
 * blocks, and reports the outcome as a string that is empty on success. It first asks svrMgr for
 * an EntitiesAcceptor through a deferred channel. It then sends either the original file or, when
 * the original must be kept, a temporary copy made in the FileTools store. The file actually sent
 * is deleted on both the success and failure paths.
 */
package hp.scoopfs;

import hp.fred.EntitiesAcceptor;
import hp.fred.FireWindow;
import hp.fred.ServerMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

//mobile agent that moves files around over fred
public class FileSenderX implements FileSender,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the deferred channel whose resolver svrMgr fills with the acceptor.
	 */
	private Eventual __ = null;
	private FileTools fileTools = new FileTools();
	private FileSenderX(Eventual eventual){
		__ = eventual;
	}
	public static FileSender make(Eventual eventual){
		return new FileSenderX(eventual);
	}
	public Promise<String> send(Serializable serAcceptor,
			String path,boolean deleteWhenDone,ServerMgr svrMgr){
		Log.println("into filesenderx.send: " + path);
		Promise<FireWindow> pacceptor = Eventual.ref(serAcceptor);
		FireWindow acceptorTarget = Eventual.cast(FireWindow.class, pacceptor);
		File file=null;
		FileInputStream input=null;
		try{
			
			Channel<EntitiesAcceptor> acceptorChan = __.defer();
			svrMgr.sendEntities(acceptorTarget,null,acceptorChan.resolver);
			
			// Blocks go to this eventual reference before svrMgr resolves the channel, so they are
			// sent as eventual calls rather than direct ones.
			EntitiesAcceptor entitiesAcceptor = Eventual.cast(EntitiesAcceptor.class, acceptorChan.promise);
			File original = new File(path);
			// With deleteWhenDone the original itself is streamed and later deleted; otherwise a
			// copy is streamed and deleted, leaving the original in place.
			if(deleteWhenDone){
				file = original;
			}else{
				file = fileTools.newFile();
				String err = FileTools.copy(original, file);
				if(err.length() > 0){
					throw new Exception(err);
				}
			}
			
			input = new FileInputStream(file);
			 
			int bufsize = 262044; //256k less 100 bytes
			Log.println("entity buffsize: " + bufsize);
			byte[] buffer = new byte[bufsize];
			while (input.available() >0 ){
				// The last block is sized to the remaining bytes; e.g. a 300000-byte file goes as
				// 262044 then 37956.
				if (input.available() < bufsize){//last slice
					buffer = new byte[input.available()];
				}
				input.read(buffer);
				ByteArray block = ByteArray.array(buffer);
				Log.println("filesenderx sending block via fred");
				entitiesAcceptor.accept(block);
			}
			input.close();
			file.delete();
		}catch(Exception err){
			Log.println("problem in filesenderx");
			err.printStackTrace();
			FileTools.close(input);
			if(file != null){
				file.delete();
			}
			return Eventual.ref("problem in filesenderx: " + err);
		}
		return Eventual.ref("");
	}
	
}
