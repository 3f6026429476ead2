package net.fennora.sytaren.carmanlib;

public final class R {
	private R() {}

	public static final class string {
		public static final int app_name = 2131820767;
		public static final int cannot_reverse_control = 2131821173;
		public static final int locked_tips = 2131822455;
		public static final int locked_tips_1 = 2131822456;
		public static final int locked_tips_2 = 2131822457;
		public static final int locked_tips_n = 2131822458;
		public static final int phone_app_vm = 2131824371;
		public static final int phone_app_vm_gwm05 = 2131824372;
		public static final int please_operation_phone = 2131824530;
		public static final int please_unlock_phone_first = 2131824555;
		public static final int wifi_p2p_error_100001 = 2131826113;
		public static final int wifi_p2p_error_100002 = 2131826114;
		public static final int wifi_p2p_error_100003 = 2131826115;
		public static final int wifi_p2p_error_100004 = 2131826116;
		public static final int wifi_p2p_error_100005 = 2131826117;
		public static final int wifi_p2p_error_100006 = 2131826118;
		public static final int wifi_p2p_error_100007 = 2131826119;
		public static final int wifi_p2p_error_100008 = 2131826120;
		public static final int wifi_p2p_error_100009 = 2131826121;
		public static final int wifi_p2p_error_100010 = 2131826122;
		public static final int wifi_p2p_error_100011 = 2131826123;
		public static final int wifi_p2p_error_100012 = 2131826124;
		public static final int wifi_p2p_error_100013 = 2131826125;

		private string() {}
	}
}
