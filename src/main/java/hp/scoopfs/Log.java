/*
 * Appends timestamped lines to log.txt in the working directory, but only when that file already
 * exists; otherwise each line goes to standard output.
 */
package hp.scoopfs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.ref_send.promise.Eventual;

public class Log {
	public static void println(String s){
		File f = new File("log.txt");
		String sdate = (new Date()).toString();
		String tosave =(sdate + ": " + s);
		if (f.exists()){
			// Past 1,000,000 bytes the log is deleted and recreated empty rather than rotated, and
			// failures there are ignored.
			if (f.length()> 1000000){
				try{
					f.delete();
					f.createNewFile();
				}catch (Exception er){}

			}
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(f, true);
				DataOutputStream dos = new DataOutputStream(fos);	
				dos.writeBytes(tosave + "\n");
				dos.flush();
				dos.close();				
			}catch (Exception er){
				FileTools.close(fos);
				System.out.println("cannot make log entry");
				System.out.println(tosave);
				System.out.println(er);
				er.printStackTrace();
			}
		} else{
			System.out.println(tosave);
		}
	}

	/**
	 * Also records the text in the vat's event log through the given Eventual.
	 */
	public static void println(String s, Eventual e){
		println(s);
		e.log.comment(s);
	}
}
