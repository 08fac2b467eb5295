/*
 * Builds an in-memory zip archive of the regular files in the Android external storage root,
 * skipping those whose name begins with "ucclient.log". The archive is kept as a readable stream
 * in the static logBuffer, and each call to collectLogs rebuilds it and replaces the previous one.
 */
package com.renvovia.plugins.ntsvr;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogCollection {
	private static InputStream logBuffer = null;
	
	public static void collectLogs() throws Exception {
		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(outStream);
				
		
		File dir = Environment.getExternalStorageDirectory();
		
		// filter out the ucclient log file
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        // Excludes sub-directories and every file whose name begins with "ucclient.log",
		        // including rotated copies.
		        return !name.startsWith("ucclient.log") && new File(dir, name).isFile();
		    }
		};
		
		File[] files = dir.listFiles(filter);
		// listFiles returns null when the directory cannot be read, so that case is raised as an
		// IOException rather than failing inside the loop.
		if (files == null)
			throw new IOException("Cannot list " + dir);
		for(int i=0; i<files.length; i++) {
			// The entry name is the file's full path, so the archive mirrors the device directory
			// layout.
			ZipEntry entry = new ZipEntry(files[i].getPath());
			zip.putNextEntry(entry);
			FileInputStream fileInputStream = new FileInputStream(files[i]);
			byte[] buffer = new byte[(int) files[i].length()];
			fileInputStream.read(buffer);
			fileInputStream.close();
			
			zip.write(buffer);
			zip.flush();
			zip.closeEntry();
		}
		
		zip.finish();
		logBuffer = new ByteArrayInputStream(outStream.toByteArray());
	}
	
	public static void sendLogs(NsSocket socket) {
		
	}
}
