package pl.torsatra.lokalizator;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int wo_launcher_bg = 0x7f010000; }
    public static final class drawable { private drawable() {} public static int wo_launcher_foreground = 0x7f020000; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f030000; }
    public static final class string { private string() {} public static int app_name = 0x7f040000; }
    public static final class style { private style() {} public static int WOTheme = 0x7f050000; }
    public static final class xml { private xml() {} public static int wo_data_extraction = 0x7f060000; }
}
