/*
 * Writes timestamped log entries. They go to standard output when no log.txt exists in the working
 * directory, and are appended to that file otherwise.
 */
package hp.polling;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class Log {
 	public static void println(String text) {
		File log = new File("log.txt");
		String entry = (new Date()) + ": " + text;
		if (!log.exists()) System.out.println( entry ); 
		else {
			// Once the file passes 1,000,000 bytes it is deleted and recreated empty, and then
			// this entry is appended.
			if (log.length() > 1000000) {
				try {
					log.delete();
					log.createNewFile();
				} catch (Exception prob) {
					System.out.println( "log failed in polling:" + text );
				}
			}
			try {
				FileOutputStream stream = new FileOutputStream(log, true);
				DataOutputStream out = new DataOutputStream(stream);
				out.writeBytes( entry + "\n" );
				out.flush();
				out.close();
			} catch (Exception prob) {
				System.out.println( "cannot make log entry" );
				System.out.println( entry );
				System.out.println( prob );
				prob.printStackTrace();
			}
		}
	}
}
