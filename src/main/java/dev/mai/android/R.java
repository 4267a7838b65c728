package dev.mai.android;

public final class R {

	private R() {}

	public static final class drawable {
		public static int mai_logo = 0x7f07005d;

		private drawable() {}
	}

	public static final class id {
		public static int errorCard = 0x7f080053;
		public static int errorDetail = 0x7f080054;
		public static int errorTitle = 0x7f080055;
		public static int errorWhere = 0x7f080056;
		public static int loader = 0x7f08006b;
		public static int loaderLine = 0x7f08006c;
		public static int loaderLogo = 0x7f08006d;
		public static int loaderWord = 0x7f08006e;
		public static int retry = 0x7f08007f;
		public static int spinner = 0x7f080097;
		public static int switchConn = 0x7f08009e;
		public static int web = 0x7f0800c0;

		private id() {}
	}

	public static final class layout {
		public static int activity_mai = 0x7f0b001c;

		private layout() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0c0000;
		public static int ic_launcher_foreground = 0x7f0c0001;
		public static int ic_launcher_round = 0x7f0c0002;

		private mipmap() {}
	}

	public static final class string {
		public static int app_name = 0x7f0e001c;
		public static int feed_channel_desc = 0x7f0e0026;
		public static int feed_channel_name = 0x7f0e0027;
		public static int service_channel_desc = 0x7f0e0032;
		public static int service_channel_name = 0x7f0e0033;

		private string() {}
	}

	public static final class style {
		public static int Theme_Mai = 0x7f0f010a;

		private style() {}
	}

	public static final class xml {
		public static int camera_paths = 0x7f110000;
		public static int data_extraction_rules = 0x7f110001;
		public static int network_security_config = 0x7f110002;
		public static int update_paths = 0x7f110003;

		private xml() {}
	}

	public static final class color {
		public static int ic_launcher_background = 0x7f050035;
		public static int mai_accent = 0x7f050036;
		public static int mai_accent_contrast = 0x7f050037;
		public static int mai_bg = 0x7f050038;
		public static int mai_ink = 0x7f050039;
		public static int mai_ink_muted = 0x7f05003a;
		public static int mai_raised = 0x7f05003b;

		private color() {}
	}
}
