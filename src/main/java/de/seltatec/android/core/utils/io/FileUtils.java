/*
 * Copies, moves and recursively deletes files on the local file system. Failures are reported as a
 * false return value or are silently ignored, and no exception reaches the caller. moveFile first
 * tries a rename and falls back to copyFile followed by deleting the source.
 */
package de.seltatec.android.core.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Returns false if the source cannot be opened or any read, write or close fails; a failed
     * copy may leave a partial destination file.
     */
    public static boolean copyFile(File src, File dst) {

        try {
            InputStream in = null;
            try {
                in = new FileInputStream(src);
            } catch (IOException e) {
                return false;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(dst);
                // Copies in chunks of 512 KiB, writing only the len bytes each read filled.
                byte[] buf = new byte[512*1024];
                int len;

                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The nested finally closes the input stream even if closing the output stream
                // throws.
                try {
                    if (out != null) {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } catch (IOException e){
            return false;
        }

        return true;
    }

    public static void deleteRecursively(final File fileOrDirectory) {
        // listFiles returns null for a non-directory or on an I/O error, and then nothing is
        // deleted.
        File[] childs = fileOrDirectory.listFiles();

        if(childs != null) {
            for (int i = 0; i < childs.length; i++) {

                if (childs[i].isDirectory()) {
                    deleteRecursively(childs[i]);
                } else {
                    childs[i].delete();
                }
            }

            // Runs after all children are removed, because deleting a non-empty directory fails.
            fileOrDirectory.delete();
        }
    }

    public static boolean moveFile(File src, File dst) {
        // An existing destination is never overwritten; the method returns false and changes
        // nothing.
        if(!dst.exists()) {
            boolean success = src.renameTo(dst);

            if (!success) {
                // try to copy the file

                success = copyFile(src, dst);

                if(success) {
                    // delete the source
                    success = success & src.delete();
                }
            }

            return success;
        }else{
            return false;
        }
    }

}
