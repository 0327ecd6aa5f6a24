/*
 * Wraps a local file or directory as a capability that can be read, written, listed, navigated and
 * revoked, with a read-only flag fixed at construction. A marker holds either a File directly
 * (from make) or the marker it was delegated from, and getFile walks that grantor chain up to the
 * first marker holding a file. After revoke, getFile returns null for that marker and for every
 * delegate whose chain passes through it. setBytes, setString, setConstBytes, launch and the
 * target of copyto respect the read-only flag, and report results as a string that is empty on
 * success. grabEntry and grabParent return summaries of new markers that carry this marker's
 * read-only flag.
 */
package hp.scoopfs;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class FileMarkerX implements FileMarker,Serializable {
	/**
	 * manages access to a file or directory
	 */
	private static final long serialVersionUID = 1L;
	private final boolean isReadOnly;
	/**
	 * Each constructor sets only one of file and grantor; revoke clears both.
	 */
	private File file=null;
	private FileMarker grantor=null;
	private FileMarkerX(File file,boolean isReadOnly){
		this.isReadOnly = isReadOnly;
		this.file = file;
	}
	private FileMarkerX(FileMarker grantor, boolean isReadOnly){
		this.isReadOnly = isReadOnly;
		this.grantor = grantor;
	}
	public static FileMarker make(File file,boolean isReadOnly){

		return new FileMarkerX(file,isReadOnly);
	}
	
	private static FileMarker makeDelegate(FileMarker grantor, boolean isReadOnly){
		return new FileMarkerX(grantor,isReadOnly);
	}
	/**
	 * The delegate is read-only if either this marker or the request is, so delegation can narrow
	 * rights but never widen them; e.g. a read-only marker asked for delegate(false) still yields
	 * a read-only delegate.
	 */
	public FileMarker delegate(boolean isReadOnly){
		return FileMarkerX.makeDelegate(this, this.isReadOnly || isReadOnly);
	}
	
	File getFile(){
		if(file != null){
			return file;
		}else if (grantor != null){
			// The cast holds because makeDelegate is private and only called from delegate with
			// this, and both constructors are private.
			return ((FileMarkerX)grantor).getFile();
		}
		return null;
	}
	/**
	 * Reads the whole file into memory; FileTools.suckBytes yields an empty array when the file is
	 * missing or cannot be fully read.
	 */
	public ByteArray getBytes() {
		byte[] ans =FileTools.suckBytes(getFile());
		return ByteArray.array(ans);
	}

	public FileMarkerSummary getSummary() {
		return new FileMarkerSummary(this,isReadOnly);
	}
	
	public Promise<Boolean> isReadOnly(){
		return Eventual.ref(isReadOnly);
	}
	/**
	 * The read-only flag is final and unaffected; only the path to the file is cut.
	 */
	public Void revoke(){
		file=null;
		grantor=null;
		return null;
	}
	/**
	 * Returns the saveBytes result, which is empty on success or the exception text on failure;
	 * zero bytes sent to an existing file leave it untouched and still report success.
	 */
	public Promise<String> setBytes(byte[] bytes) {
			if(isReadOnly){
				return Eventual.ref("filemarker is readonly");
			}
			return Eventual.ref(FileTools.saveBytes(getFile(),bytes));
	}

	@Override
	public Promise<String> setConstBytes(ByteArray bytes) {
			return setBytes(bytes.toByteArray());
	}
	public Promise<String> setString(String data) {

		// Both this and getString use the platform default charset.
		return setBytes(data.getBytes());
	}

	@Override
	public Promise<String> copyto(FileMarker target) {
		// Only FileMarkerX targets are accepted, because the copy needs the target's java.io.File
		// and read-only flag, which are read directly from its fields.
		if(!(target instanceof FileMarkerX)){
			return Eventual.ref("filemarkerx can only copy to a local file");
		}
		FileMarkerX targetX = (FileMarkerX) target;
		if(targetX.isReadOnly){
			return Eventual.ref("target is readonly");
		}
		// Only the target is checked for being a directory; FileTools.copy deletes an existing
		// target file before writing.
		if (targetX.getFile().isDirectory()){
			return Eventual.ref("filemarkerx cannot copy directories");
		}
		String err = FileTools.copy(this.getFile(),targetX.getFile());
		return Eventual.ref(err);
	}

	public Promise<String> getString() {
		if(getFile().isDirectory()){
			// A directory gives a null result rather than a promise, so callers must check for
			// null.
			return null;
		}else{
			String data = new String(getBytes().toByteArray());
			return Eventual.ref(data);
		}
		
	}

	@Override
	public FileMarkerSummary grabEntry(String name) {
		try {
			File dir = getFile();
			if(!dir.isDirectory()){return null;}
			// The entry need not exist; any exception, such as an IOException from
			// canonicalization or a null file after revoke, yields null.
			String fullpath = dir.getCanonicalPath() + File.separator + name;
			File entryfile = new File(fullpath);
			
			// The entry is a fresh root marker from make, not a delegate, so revoking this marker
			// does not affect it.
			return FileMarkerX.make(entryfile, this.isReadOnly).getSummary();
		} catch (Exception e) {
			return null;
		}
		
	}
	
	
	/**
	 * Directories report zero length, because File.length is unspecified for them.
	 */
	private long realLength(File file){
		if(file.isDirectory()){
			return 0l;
		}else{
			return file.length();
		}
		
	}

	@Override
	public ConstArray<DirEntryRec> getEntries() {
		if(getFile().isDirectory()){
			// FilterLimit accepts the first 2000 entries the listing offers and rejects the rest;
			// listFiles gives null on an I/O error.
			File[] files = getFile().listFiles(new FilterLimit());
			if(files == null){
				return null;
			}
			DirEntryRec[] recs = new DirEntryRec[files.length];
			for (int i = 0; i< files.length;i++){
				File next = files[i];
				DirEntryRec nextRec = new DirEntryRec(next.isDirectory(),next.getName(),realLength(next),next.lastModified());
				recs[i]=nextRec;
			}
			return ConstArray.array(recs);
		}else{
			return null;
		}
		
		
	}

	@Override
	public FileMarkerSummary grabParent() {
		// At a filesystem root getParentFile is null, so the parent is reported as the meta-root
		// marker with the same read-only flag.
		File parent = getFile().getParentFile();
		if(parent == null){
			return FileMarkerMetaRootX.make(isReadOnly).getSummary();
		}
		return FileMarkerX.make(getFile().getParentFile(),isReadOnly).getSummary();
	}

	public Promise<Boolean> isDirectory() {
		return Eventual.ref(getFile().isDirectory());
	}

	
	public Promise<Boolean> exists() {
		return Eventual.ref(getFile().exists());
	}

	public Promise<String> getPath() {
		return Eventual.ref(getFile().getAbsolutePath());
		
	}
	public Promise<String> launch(){
			if(isReadOnly){
				return Eventual.ref("filemarker is readonly");
			}
			try {
				// The absolute path is handed to cmd.exe /C; the process is not waited on, so only
				// a failure to start it is reported.
				Runtime.getRuntime().exec(new String[]{"cmd.exe","/C",getFile().getAbsolutePath()});
			} catch (Exception err) {
				Log.println("filemarker launch failed: " + err);
				return Eventual.ref("filemarker launch failed: "+ err);
			}
			
		return Eventual.ref("");
	}
	
	
	/**
	 * Counts every candidate seen by one instance; accept returns false once more than 2000 have
	 * been offered.
	 */
	class FilterLimit implements FileFilter {
		int size=0;
		public boolean accept(File file) {
			size ++;
			if(size > 2000){
				return false;
			}
			//TODO variable size limit
			return true;
		}
	}

	
}
