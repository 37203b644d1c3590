package com.privenex.filemanager.webstorage.dropbox.enterprise;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
