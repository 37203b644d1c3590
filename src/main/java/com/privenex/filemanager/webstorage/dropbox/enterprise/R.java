package com.privenex.filemanager.webstorage.dropbox.enterprise;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int ico_browser_dropbox_normal=0x7f020000;
		public static final int ico_browser_dropbox_pressed=0x7f020001;
		public static final int ico_clouds_dropbox_normal=0x7f020002;
		public static final int ico_clouds_dropbox_pressed=0x7f020003;
		public static final int ico_file_dropbox=0x7f020004;
		public static final int icon=0x7f020005;
		public static final int popover_ico_dropbox_normal=0x7f020006;
		public static final int translucent=0x7f020007;
	}
	public static final class integer {
		public static final int version_code=0x7f060000;
	}
	public static final class layout {
		public static final int main=0x7f030000;
	}
	public static final class string {
		public static final int app_name=0x7f040001;
		public static final int engine_version=0x7f040002;
		public static final int hello=0x7f040000;
	}
	public static final class style {
		public static final int Theme_Translucent=0x7f050000;
	}
}
