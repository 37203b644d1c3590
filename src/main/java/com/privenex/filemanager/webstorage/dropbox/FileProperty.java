/*
 * Counts, byte total and entry number that getProperty fills in.
 */
package com.privenex.filemanager.webstorage.dropbox;

public class FileProperty {
	int folderCount;
	int fileCount;
	long size;
	int entryNo;
}
