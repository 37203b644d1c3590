/*
 * Holds the package's single custom permission name as a string constant.
 */
package com.privenex.filemanager.webstorage.dropbox.enterprise;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String PERMISSION = "com.privenex.filemanager.webstorage.enterprise.PERMISSION";
	}
}
