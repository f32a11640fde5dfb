package hk.com.cyrolia.funtownsdk;

public final class R {
	public static final class string {
		public static final int app_name = 0x7f05004d;
	}
	public static final class drawable {
		public static final int ic_launcher		= 0x7f020092;
		public static final int ft_connect 		= 0x7f020086;
		public static final int ft_connected 	= 0x7f020088;
		public static final int ft_acc 			= 0x7f020083;
		public static final int ft_back 		= 0x7f020084;
		public static final int ft_email 		= 0x7f02008a;
		public static final int ft_login 		= 0x7f02008b;
		public static final int ft_logo 		= 0x7f02008c;
		public static final int ft_pwd 			= 0x7f02008e;
		public static final int ft_register 	= 0x7f02008f;
        public static final int ft_connect_press    = 0x7f020087;
        public static final int ft_cs   = 0x7f020089;
        public static final int ft_confirm  = 0x7f020085;
        public static final int ft_logout   = 0x7f02008d;
    }
	public static final class style {
		public static final int AppBaseTheme = 0x7f07000b;
		public static final int AppTheme = 0x7f0700b1;
	}
}
