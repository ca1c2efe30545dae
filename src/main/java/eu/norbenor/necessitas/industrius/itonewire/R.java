package eu.norbenor.necessitas.industrius.itonewire;

public final class R {
	public static final class attr {
	}
	public static final class string {
		public static final int app_name=0x7f040000;
	}
	public static final class drawable {
		public static final int icon=0x7f020000;
	}
	public static final class array {
		public static final int bundled_libs=0x7f030001;
		public static final int qt_libs=0x7f030000;
	}
}
