package net.evnoria.bw;

public final class R {
    public static final class array {
        public static final int listArray=0x7f050000;
        public static final int listValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg_bangkok=0x7f020000;
        public static final int bg_main_left=0x7f020001;
        public static final int bg_main_right=0x7f020002;
        public static final int button_minus=0x7f020003;
        public static final int button_minus_p=0x7f020004;
        public static final int button_minus_xml=0x7f020005;
        public static final int button_plus=0x7f020006;
        public static final int button_plus_p=0x7f020007;
        public static final int button_plus_xml=0x7f020008;
        public static final int button_refresh=0x7f020009;
        public static final int button_refresh_p=0x7f02000a;
        public static final int button_refresh_xml=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
    }
    public static final class id {
        public static final int button_refresh=0x7f080005;
        public static final int img_weather=0x7f080002;
        public static final int linear_layout_left=0x7f080000;
        public static final int linear_layout_right=0x7f080006;
        public static final int refresh=0x7f080017;
        public static final int settings=0x7f080016;
        public static final int textview_city=0x7f080001;
        public static final int textview_condition=0x7f080004;
        public static final int textview_forecast=0x7f080011;
        public static final int textview_forecast_value=0x7f080012;
        public static final int textview_forecast_value2=0x7f080013;
        public static final int textview_forecast_value3=0x7f080014;
        public static final int textview_forecast_value4=0x7f080015;
        public static final int textview_humidity=0x7f080007;
        public static final int textview_humidity_value=0x7f080008;
        public static final int textview_pressure=0x7f08000b;
        public static final int textview_pressure_value=0x7f08000c;
        public static final int textview_sunrise=0x7f08000d;
        public static final int textview_sunrise_value=0x7f08000e;
        public static final int textview_sunset=0x7f08000f;
        public static final int textview_sunset_value=0x7f080010;
        public static final int textview_temp=0x7f080003;
        public static final int textview_visibility=0x7f080009;
        public static final int textview_visibility_value=0x7f08000a;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int mainmenu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int city=0x7f06000f;
        public static final int connection_error=0x7f060007;
        public static final int forecast=0x7f06000e;
        public static final int humidity=0x7f060009;
        public static final int lost_connection=0x7f060005;
        public static final int page_title=0x7f060003;
        public static final int pressure=0x7f06000b;
        public static final int refresh=0x7f060002;
        public static final int settings=0x7f060001;
        public static final int sunrise=0x7f06000c;
        public static final int sunset=0x7f06000d;
        public static final int updated=0x7f060004;
        public static final int visibility=0x7f06000a;
        public static final int wifi_connected=0x7f060006;
        public static final int xml_error=0x7f060008;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
