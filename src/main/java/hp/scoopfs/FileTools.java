/*
 * Static helpers read whole files, write or copy them, compute MD5 digests and compare hashes.
 * Failures are logged, and for writes and copies they also come back as an error string that is
 * empty on success. An instance hands out fresh file names under the relative perm directory,
 * combining the current time in milliseconds with a per-instance counter.
 */
package hp.scoopfs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Date;

//handles file storage, hashing, reading, writing and copying
public class FileTools implements Serializable{
	private static final long serialVersionUID = 1L;
	private int nextFileNum=0;
	private File store = new File("perm");
	/**
	 * Digests the file with MD5 in chunks of up to 1000000 bytes; it returns an empty array if the
	 * planned byte count differs from the file length, and the untouched initial 16-byte array if
	 * the file is missing or an exception occurs.
	 */
	public static byte[] hashFile(File share){
		int hashSize = 16;
		int maxBuffer = 1000000;
		byte[] buffer = new byte[maxBuffer];
		byte[] hash = new byte[hashSize];
		long fileSize = share.length();
		long bytesRead = 0;
		MessageDigest d = null;
		try{
			d = MessageDigest.getInstance("MD5");
		}catch(Exception e){
			
		}
		FileInputStream stream = null;
		try{
			if(share.exists()){
				stream = new FileInputStream(share);
				int numberBytesRemaining=stream.available();
				while(numberBytesRemaining > 0){
					// bytesRead counts what the chunking plans, not what read returns; e.g.
					// 2500000 bytes give two full chunks and a 500000-byte last one, totaling the
					// file length.
					if (maxBuffer < numberBytesRemaining){
						bytesRead += maxBuffer;
					}else{
						buffer = new byte[(int) numberBytesRemaining];
						bytesRead += numberBytesRemaining;
					}
					stream.read(buffer);
					d.update(buffer);
					numberBytesRemaining=stream.available();
				}
				stream.close();
				hash = d.digest();
				if(bytesRead != fileSize){
					Log.println("suckbytes size mismatch");
					hash = new byte[0];
				}else if(0l ==fileSize){
					Log.println("file explicitly zero length!");
				}
				
			}
			else{
				Log.println("suckbytes file does not exist");
			}
		}catch(Exception err){
			close(stream);
			Log.println("suckbytes io exception"+err);
			err.printStackTrace();
		}
		if(0l==bytesRead){
			Log.println("zero length in suckbytes: " + share.getAbsolutePath());
		}
		return hash;
	}
	
	/**
	 * Missing parent directories are made first, so createNewFile can succeed for a new path in a
	 * new directory.
	 */
	private static void createReliably(File f) throws IOException {
		File dir = f.getParentFile();
		if(dir!=null){
			if(!dir.exists()){
				dir.mkdirs();
			}
		}
		f.createNewFile();
	}
	
	public File newFile(){
		
		if(!store.exists()){
			store.mkdirs();
		}
		// e.g. the third call on one instance within the same millisecond yields u<millis>_2.data,
		// distinct from the earlier two.
		String fileName="u"+(new Date()).getTime()+"_"+nextFileNum+".data";
		nextFileNum++;
		return new File(store,fileName);
	}
	
	/**
	 * Reads in a single read sized by available(); a missing file, a length mismatch or an
	 * exception all yield an empty array, so callers cannot tell an empty file from a failure.
	 */
	public static byte[] suckBytes(File data){
		byte[] answer = new byte[0];
		FileInputStream stream = null;
		try{
			if(data.exists()){
				stream = new FileInputStream(data);
				int size = stream.available();
				byte[] buffer = new byte[size];
				stream.read(buffer);
				stream.close();
				answer=buffer;
				if(answer.length != data.length()){
					Log.println("suckbytes size mismatch");
					answer = new byte[0];
				}else if(data.length() ==0l){
					Log.println("file explicitly zero length!");
				}
				
			}
			else{
				Log.println("suckbytes file does not exist");
			}
		}catch(Exception err){
			close(stream);
			Log.println("suckbytes io exception"+err);
			err.printStackTrace();
		}
		if(answer.length==0){
			Log.println("zero length in suckbytes: " + data.getAbsolutePath());
		}
		return answer;
	}

	public static String saveBytes(File target, byte[] data) {
		
		// Zero bytes for an existing file are ignored and reported as success, so existing content
		// is never truncated to empty here.
		if(data.length == 0 && target.exists()){
			Log.println("savebytes got zero length data for existing file: "+ target.getAbsolutePath());
			return "";
		}
		
		FileOutputStream stream = null;
		try{
			if (!target.exists()){
				createReliably(target);
			}
			stream = new FileOutputStream(target);
			
			stream.write(data);
			stream.close();
		}catch(Exception err){
			close(stream);
			Log.println("file save err: " + err);
			err.printStackTrace();
			return err + "";
		}
		return "";
	}
	/** Closes a stream left open by a failed read or write; null is skipped. */
	static void close(Closeable stream){
		try{
			if(stream != null){
				stream.close();
			}
		}catch(IOException err){
		}
	}
	/**
	 * Byte-by-byte equality; null on either side counts as no match.
	 */
	public static boolean hashesMatch(byte[] hash1, byte[] hash2){
		if (hash1 == null || hash2 ==null){
			Log.println("Null hash in hashesMatch");
			return false;
		}
		if(hash1.length != hash2.length){
			return false;
		}
		for(int i=0; i < hash1.length; i++){
			if (hash1[i] != hash2[i]){
				return false;
			}
		}
		return true;
	}

	public static String copy(File from, File tofile) {
		int bufsize = 1000000;
		byte[] buffer = new byte[bufsize];
		// An existing target is deleted first, so the length comparison in the loop starts from
		// zero.
		if(tofile.exists()){
			if(! tofile.delete()){
				return "couldn't delete old file";
			}
		}
		FileOutputStream out = null;
		FileInputStream input = null;
		try{
			createReliably(tofile);
			out = new FileOutputStream(tofile);
			input = new FileInputStream(from);
			// Copying continues while the target is shorter than the source and stops early at end
			// of stream; e.g. a 2500000-byte source takes three reads of up to 1000000 bytes.
			while (from.length() > tofile.length()){
				int count = input.read(buffer);
				if (count < 0){
					break;
				}
				out.write(buffer, 0, count);
			}
			out.close();
			input.close();
			return "";
			
		}catch(Exception err){
			close(out);
			close(input);
			Log.println("copy failed in filetools");
			err.printStackTrace();
			return err.toString();
		}
		
	}
	
	
}
