/*
 * Static helpers that delete a file or directory tree depth-first and copy one file's bytes into
 * another.
 */
package nl.peldevel.servicetoolapp.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	public static void deleteRecursive(File fileOrDirectory) {
	     // Children are deleted first because a directory can only be removed once it is empty.
	     if (fileOrDirectory.isDirectory())
	     {
	        for (File child : fileOrDirectory.listFiles())
	        {
	            deleteRecursive(child);
	        }
	     }
	
	      fileOrDirectory.delete();
	 }

    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // The loop stops when read returns 0 or less; try-with-resources closes both
                // streams even if a write fails.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

}
