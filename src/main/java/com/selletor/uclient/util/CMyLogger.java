/*
 * Appends timestamped error, trace and config lines to text files in an internal app directory, an
 * external one, or both, as chosen by a static log mode. Init must run first, because it sets the
 * two directory paths that every writer builds on and the context the media scan uses. Each write
 * method formats a prefix and hands the line to Add, which creates, rotates and appends to the
 * file; error and config lines also go into the trace file. exportLogFiles zips the internal files
 * into the external directory, and flushLogFiles passes every log path to the media scanner.
 */
package com.selletor.uclient.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CMyLogger {

    public static final String LOG_DIR_NAME = "UCClient_Logs";
    public static final String LOG_ZIP_NAME = "UCClientExport";
    public static final String LOG_TRACE_NAME = "MegacoTrace.txt";
    public static final String LOG_ERROR_NAME = "MegacoError.txt";
    public static final String LOG_CONFIG_NAME = "MegacoConfig.txt";
    /**
     * Rotation threshold in bytes: 0x80000 is 524288, so a file is rotated once it has grown past
     * 512 KiB.
     */
    public static final int MAX_LOGFILE_LEN = 0x80000;
    /**
     * Values for logMode; any other value makes the write methods fall to their default case and
     * write nothing.
     */
    public static final int LOG_MODE_INTERNAL = 0;
    public static final int LOG_MODE_EXTERNAL = 1;
    public static final int LOG_MODE_BOTH = 2;
    public static final int NUM_OF_FILES = 3;
    
    private static int logMode;
    /**
     * Shared by all writers; each synchronized method refreshes it with Calendar.getInstance()
     * before reading its fields.
     */
    private static Calendar calendar;
    private static String internalPath = null;
    /**
     * Stays null unless writable external storage was found during Init.
     */
    private static String externalPath = null;
    private static Context mContext = null;
    
    /**
     * Always resets the mode to internal, so setLogMode must be called after Init to log anywhere
     * else.
     */
    public static void Init(Context context) {
        logMode = LOG_MODE_INTERNAL;
        mContext = context;
        
        // Create internal log directory
        internalPath = context.getFilesDir().getPath() + File.separator + LOG_DIR_NAME;
        System.out.println("CMyLogger: internalPath = " + internalPath);
        File internalDirectory = new File(internalPath);
        if (!internalDirectory.exists()) {
            internalDirectory.mkdirs();
        }

        // Create external log directory
        if(isSdCardAvailable()){
            String sRoot;
            try {
                // Prefers the app-specific external files directory and falls back to the data
                // directory when that returns null; any exception leaves the root empty.
                File filesDir = context.getExternalFilesDir(null);
                if (filesDir == null) {
                    filesDir = Environment.getDataDirectory();
                }
                if (filesDir == null) {
                    sRoot = "";
                } else {
                    sRoot = filesDir.getPath();
                }
            } catch (Exception e) {
                System.out.println("****exception of getExternalFilesDir");
                sRoot = "";
            }

            externalPath = sRoot + File.separator + LOG_DIR_NAME;
            System.out.println("CMyLogger: externalPath = " + externalPath);
            File externalDir = new File(externalPath);
            // Fall back to the root directory if the log directory can not be created
            if (!externalDir.exists() && externalDir.mkdirs() != true) {
                externalPath = sRoot;
            }
        }
    }
    
    /**
     * Only the external modes depend on storage: when it is not writable at the moment of this
     * call, the mode falls back to internal. An unknown number is stored as given.
     */
    public static void setLogMode(int mode)
    {
        logMode = mode;
        if ((mode == LOG_MODE_EXTERNAL || mode == LOG_MODE_BOTH) && !isSdCardAvailable()) {
            System.out.println("CMyLogger: SD card is not available. Log will be written internal.");
            logMode = LOG_MODE_INTERNAL;
        }
    }
    
    /**
     * Writes the line to both the error file and the trace file of each selected directory, so the
     * trace file holds every message kind in order. The message is appended exactly as given, with
     * no line break added, so callers must end it themselves.
     */
    public synchronized static void writeError(String log)
    {
        calendar = Calendar.getInstance();
        // The prefix reads year/MM/DD HH:MM:SS.mmm and then the letter E. Calendar.MONTH is
        // zero-based, hence the +1, and pad2 gives milliseconds three digits, e.g. 7 ms becomes
        // 007.
        String logMsg =  calendar.get(Calendar.YEAR) + "/" + pad(calendar.get(Calendar.MONTH)+1) + "/" + pad(calendar.get(Calendar.DATE)) + " " + pad(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + pad(calendar.get(Calendar.MINUTE)) 
                       + ":" + pad(calendar.get(Calendar.SECOND)) + "." + pad2(calendar.get(Calendar.MILLISECOND)) + " E " + log;

        switch (logMode) {
        case LOG_MODE_INTERNAL:
            Add(internalPath + File.separator + LOG_ERROR_NAME, logMsg);
            Add(internalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        case LOG_MODE_EXTERNAL:
            Add(externalPath + File.separator + LOG_ERROR_NAME, logMsg);
            Add(externalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        case LOG_MODE_BOTH:
            Add(internalPath + File.separator + LOG_ERROR_NAME, logMsg);
            Add(internalPath + File.separator + LOG_TRACE_NAME, logMsg);
            Add(externalPath + File.separator + LOG_ERROR_NAME, logMsg);
            Add(externalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        default:
            break;
        }
    }
    
    /**
     * Trace lines are tagged T and go only to the trace file of each selected directory.
     */
    public synchronized static void writeTrace(String log)
    {
        calendar = Calendar.getInstance();
        String logMsg = "" + calendar.get(Calendar.YEAR) + "/" + pad(calendar.get(Calendar.MONTH)+1) + "/" + pad(calendar.get(Calendar.DATE)) + " " + pad(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + pad(calendar.get(Calendar.MINUTE)) 
                    + ":" + pad(calendar.get(Calendar.SECOND)) + "." + pad2(calendar.get(Calendar.MILLISECOND)) + " T " + log;
        
        switch (logMode) {
        case LOG_MODE_INTERNAL:
            Add(internalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        case LOG_MODE_EXTERNAL:
            Add(externalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        case LOG_MODE_BOTH:
            Add(internalPath + File.separator + LOG_TRACE_NAME, logMsg);
            Add(externalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        default:
            break;
        }
    }
    
    /**
     * Config lines are tagged C and go to both the config file and the trace file of each selected
     * directory.
     */
    public synchronized static void writeConfig(String log)
    {
        calendar = Calendar.getInstance();
        String logMsg = "" + calendar.get(Calendar.YEAR) + "/" + pad(calendar.get(Calendar.MONTH)+1) + "/" + pad(calendar.get(Calendar.DATE)) + " " + pad(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + pad(calendar.get(Calendar.MINUTE)) 
                        + ":" + pad(calendar.get(Calendar.SECOND)) + "." + pad2(calendar.get(Calendar.MILLISECOND)) + " C " + log;
        
        switch (logMode) {
        case LOG_MODE_INTERNAL:
            Add(internalPath + File.separator + LOG_CONFIG_NAME, logMsg);
            Add(internalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        case LOG_MODE_EXTERNAL:
            Add(externalPath + File.separator + LOG_CONFIG_NAME, logMsg);
            Add(externalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        case LOG_MODE_BOTH:
            Add(internalPath + File.separator + LOG_CONFIG_NAME, logMsg);
            Add(externalPath + File.separator + LOG_CONFIG_NAME, logMsg);
            Add(internalPath + File.separator + LOG_TRACE_NAME, logMsg);
            Add(externalPath + File.separator + LOG_TRACE_NAME, logMsg);
            break;
        default:
            break;
        }
    }
    
    /**
     * Packs the six internal log files, current and rotated, into one zip in the external
     * directory, skipping any that do not exist. Returns false when storage is not writable, the
     * zip cannot be created, or an IO or security error occurs.
     */
    public synchronized static boolean exportLogFiles() {
        int size;
        byte buf[] = new byte[1024];
        String files[] = { 
                internalPath + File.separator + "MegacoError.txt",  // Latest error log
                internalPath + File.separator + "MegacoError1.txt", // Old error log
                internalPath + File.separator + "MegacoTrace.txt",  // Latest trace log
                internalPath + File.separator + "MegacoTrace1.txt", // Old   trace log
                internalPath + File.separator + "MegacoConfig.txt",  // Latest config log
                internalPath + File.separator + "MegacoConfig1.txt", // Old   config log
                };
        ZipOutputStream out = null;
        BufferedInputStream in = null;
        try {
            calendar = Calendar.getInstance();
            // The stamp is yyyyMMddHHmm, so exports within the same minute share one zip name.
            String timeString = "" + calendar.get(Calendar.YEAR) + pad(calendar.get(Calendar.MONTH)+1) + pad(calendar.get(Calendar.DATE))
                                + pad(calendar.get(Calendar.HOUR_OF_DAY)) + pad(calendar.get(Calendar.MINUTE));

            if(!isSdCardAvailable()){
                System.out.println("CMyLogger: SD card is not available. Export is failed.");
                return false;
            }
            
            String zipFilePath = externalPath + File.separator + LOG_ZIP_NAME + timeString + ".zip";
            File newZipFile = new File(zipFilePath);
            
            // An existing zip with that name is reused; the FileOutputStream below truncates it.
            if(!newZipFile.exists() && !newZipFile.createNewFile()){
                System.out.println("CMyLogger: Failed to create zip file -> " + zipFilePath);
                return false;
            }
            
            out = new ZipOutputStream(new FileOutputStream(zipFilePath));
            for (int i = 0; i < files.length; i++) {
                System.out.println("CMyLogger: Add to zip from " + files[i]);
                File saveFile = new File(files[i]);
                if(saveFile.exists() == true){
                    in = new BufferedInputStream(new FileInputStream(files[i]));
                    // The entry is named with the file's full internal path rather than only its
                    // file name.
                    ZipEntry entry = new ZipEntry(files[i]);
                    out.putNextEntry(entry);
                    // Copies in 1024-byte chunks until read returns -1 at end of file.
                    while (true) {
                        if ((size = in.read(buf, 0, buf.length)) == -1)
                            break;
                        out.write(buf, 0, size);
                    }
                    out.closeEntry();
                    in.close();
                }
            }
            out.flush();
            out.close();
            System.out.println("Finish Export Log -> " + zipFilePath);
            return true;
        } catch (IOException e) {
            System.out.println(e);
        } catch (SecurityException e) {
            System.out.println(e);
        } finally {
            // Closes what an exception left open; closing a closed stream again does nothing.
            try { if (in != null) in.close(); } catch (IOException e) { System.out.println(e); }
            try { if (out != null) out.close(); } catch (IOException e) { System.out.println(e); }
        }

        return false;
    }
    
    /**
     * File.delete reports failure through its return value, which is ignored here; only exceptions
     * such as a security error are printed.
     */
    private static void Delete(String lpFileName)
    {
        try {
            File delFile = new File(lpFileName);
            delFile.delete();
        }catch(Exception e){
            System.out.println(e);
        }
        return;
    }
    
    /**
     * Appends one message to the named file. IO and runtime exceptions are printed to standard
     * error and not rethrown, so they do not reach the caller.
     */
    private static void Add(String lpFileName, String lpMessage)
    {
        try {
            File logFile = new File(lpFileName);
            
            // If designated filename does not exist, create a file.
            if(!logFile.exists()){
                logFile.createNewFile();
            }
            
            // Ensure the selected file can write
            if(checkBeforeWritefile(logFile) == false){
                System.err.println("CMyLogger: Can not write data in the file");
                return;
            }
            
            // If the length is over the limitation, keep the old file with suffix "1" and create new file
            if(logFile.length() > MAX_LOGFILE_LEN){
                StringBuilder sb = new StringBuilder(lpFileName);
                // Inserts 1 before the last dot, so .../MegacoTrace.txt is renamed to
                // .../MegacoTrace1.txt.
                sb.insert(lpFileName.lastIndexOf("."),"1");
                String renameFileName = new String(sb);
                File renameFile =  new File(renameFileName);
                // Only one older generation is kept, because an existing rotated file is deleted
                // before the rename.
                if(renameFile.exists()){
                    Delete(renameFileName);
                }
                logFile.renameTo(renameFile);
                
                // After the rename a fresh file is created under the original name, so this
                // message starts the new file.
                logFile = new File(lpFileName);
                logFile.createNewFile();
            }

            // The append flag keeps the existing content, and the writer is closed after every
            // message, so nothing stays buffered between calls.
            FileWriter fileWriter = new FileWriter(logFile, true);
            // append now
            fileWriter.write(lpMessage);
            fileWriter.close();
        }catch(IOException e){
            System.err.println("CMyLogger: Add catch IO exception");
            System.err.println(e);
        }catch(Exception e){
            System.err.println("CMyLogger: Add catch exception");
        }
    }
    
    // Check if the file exist, is not a directory and can be written
    private static boolean checkBeforeWritefile(File file){
        if (file.exists()){
            if (file.isFile() && file.canWrite()){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true if the SD card is available to read and write
     * @return true if the external storage is mounted writable
     */
    private static boolean isSdCardAvailable() {
        // Returns true only when the external storage state equals MEDIA_MOUNTED; read-only and
        // every other state give false.
        boolean available = false;
        String sdState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
            System.out.println("CMyLogger: SD card is not mounted.");
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) {
            System.out.println("CMyLogger: SD card is mounted but in read-only mode.");
        } else {
            available = true;
        }
        return available;
    }
    
    /*
     * Pad with '0' in front of "digit == 1"
     */
    private static String pad(int c)
    {
        // Two-digit form for date and clock fields, e.g. 7 gives 07 and 12 stays 12.
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }
    
    /*
     * Pad with '0' in front of "digit == 1" and "digit == 2"
     */
    private static String pad2(int c)
    {
        // For example, 5 gives 005, 42 gives 042 and 123 stays 123.
        return (c >= 100) ? String.valueOf(c) : (c >= 10) ? "0" + String.valueOf(c) : "00" + String.valueOf(c);
    }
    
    /**
     * Passes the current and rotated paths of all three logs in both directories, twelve in all,
     * to MediaScannerConnection.scanFile with no MIME types and no callback, using the context
     * saved by Init.
     */
    public synchronized static void flushLogFiles() {
        System.out.println("CMyLogger : flushLogFiles start");
        String files[] = { 
                externalPath + File.separator + "MegacoError.txt",  // Latest error log
                externalPath + File.separator + "MegacoError1.txt", // Old error log
                externalPath + File.separator + "MegacoTrace.txt",  // Latest trace log
                externalPath + File.separator + "MegacoTrace1.txt", // Old   trace log
                externalPath + File.separator + "MegacoConfig.txt",  // Latest config log
                externalPath + File.separator + "MegacoConfig1.txt", // Old   config log
                internalPath + File.separator + "MegacoError.txt",  // Latest error log
                internalPath + File.separator + "MegacoError1.txt", // Old error log
                internalPath + File.separator + "MegacoTrace.txt",  // Latest trace log
                internalPath + File.separator + "MegacoTrace1.txt", // Old   trace log
                internalPath + File.separator + "MegacoConfig.txt",  // Latest config log
                internalPath + File.separator + "MegacoConfig1.txt", // Old   config log
                };

        MediaScannerConnection.scanFile(mContext,files,null,null);
        System.out.println("CMyLogger : flushLogFiles end");
        return;
    }
}
