package com.ixrizo.app;

public final class R {
    public static final class color { public static final int icon_background = 0x7f010000; }
    public static final class drawable {
        public static final int ic_account = 0x7f020000;
        public static final int icon_foreground = 0x7f020001;
        public static final int logo = 0x7f020002;
        public static final int logo_icon = 0x7f020003;
        public static final int pesca_devolucion = 0x7f020004;
        public static final int portada_rio = 0x7f020005;
    }
}
