/*
 * Packs a folder's top-level .jpg, .mp4, .mp3 and .db files into a zip archive beside it, and
 * checks whether a zip archive reads back cleanly. zipFile reports through mediaFound whether
 * anything was packed. isValid reads the archive both as a ZipFile and as a stream, so damage in
 * either place makes it return false.
 */
package np.com.softwel.kura_csm;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.commons.IOUtils;

public class NewZipManager
{
    /**
     * Set to 1 once zipFile adds any entry; reset to 0 on each call.
     */
    int mediaFound;
    public int zipFile(String zip_path) throws IOException {
        File file = new File(zip_path); //Full path of the source folder
        // The archive takes the folder's path plus ".zip", e.g. "/sdcard/KURA_CSM/p1" gives
        // "/sdcard/KURA_CSM/p1.zip"; it is opened before the try, so a failure here reaches the
        // caller as FileNotFoundException.
        FileOutputStream f = new FileOutputStream(file+".zip"); //Full path of the zip file to be created
        ZipOutputStream dest = new ZipOutputStream(new BufferedOutputStream(f));
        try {
            File[] files = file.listFiles();
            mediaFound=0;
            for (File file1 : files) {
                String real_path = file1.getPath();
                // The suffix match is case sensitive and stays at the top level: "a.jpg" is
                // packed, but "A.JPG", "notes.txt" and subfolders are skipped.
                if(real_path.endsWith(".jpg")||real_path.endsWith(".mp4")||real_path.endsWith(".mp3")||real_path.endsWith(".db")){
                    mediaFound=1;
                    ZipEntry ze = new ZipEntry(file1.getName());
                    ze.setSize(file1.length());
                    ze.setTime(file1.lastModified());
                    dest.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(file1);
                    try {
                        IOUtils.copy(in, dest);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                    dest.closeEntry();
                }
            }
            dest.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(dest);
        }
        return mediaFound;
    }

    public boolean isValid(String zFile){
        ZipFile zf = null;
        ZipInputStream zis = null;
        try{
            zf = new ZipFile(zFile);
            zis = new ZipInputStream(new FileInputStream(zFile));
            ZipEntry ze = null;
            // An archive with no entries counts as invalid.
            if ((ze = zis.getNextEntry()) == null) {
                return false;
            }
            // Read every entry to detect corruption
            while (ze != null) {
                // Opening each streamed entry through the central directory makes a damaged or
                // mismatched entry throw.
                zf.getInputStream(ze);
                ze.getCrc();
                ze.getCompressedSize();
                ze.getName();
                ze = zis.getNextEntry();
            }
        }
        catch(ZipException e){
            Log.e("Log exception","Zip exception catched-Zip file is corrupted");
            return false;
        }
        catch(IOException e){
            Log.e("Log exception","IO exception catched-Zip file is corrupted");
            return false;
        }
        finally{
            // A failure to close also reports the archive as invalid.
            try{
                if (zf != null){
                    zf.close();
                }
                if(zis != null){
                    zis.close();
                }
            }
            catch(IOException e){
                return false;
            }
        }
        return true;
    }
}
