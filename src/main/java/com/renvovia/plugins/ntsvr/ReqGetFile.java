/*
 * Request for the CLIENT service with the GET_FILE verb naming a directory and a file, which
 * toString writes pipe-delimited after the base text, for example ",|logs|,|a.txt|".
 */
package com.renvovia.plugins.ntsvr;

public class ReqGetFile extends NsMessage
{
	public static final String VERB = "GET_FILE";
	
	private String fileName;
	private String directory;

	public ReqGetFile(String directory, String fileName)
	{
		super("CLIENT", VERB, 0, 0);
		this.fileName = fileName;
		this.directory = directory;
	}
	
	@Override
    public String toString()
    {
        return String.format("%s,|%s|,|%s|", super.toString(), directory, fileName);
    }

	
}
