/*
 * Describes a PUT_FILE request to the CLIENT service with zero ids; toString appends the
 * directory, then the file name, each between pipes.
 */
package com.renvovia.plugins.ntsvr;

public class ReqPutFile extends NsMessage {
	public static final String VERB = "PUT_FILE";
	private String fileName;
	private String directory;
	public ReqPutFile(String directory, String fileName) {
		super("CLIENT", VERB, 0, 0);
		this.fileName = fileName;
		this.directory = directory;
	}
	@Override
	public String toString() {
		return String.format("%s,|%s|,|%s|", super.toString(), directory, fileName);
	}
}
