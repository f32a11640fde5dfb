package hk.com.cyrolia.bf.resources;

public final class R {
    public static final class string {
        
        public static final int app_id=0x7f05004c;
    }
    public static final class drawable {
        
        public static final int notification_icon=0x7f0200a3;
        
        public static final int notification_small_icon=0x7f0200a5;
    }
}
