package hk.com.pridera.fs.resources;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int app_icon_background = 0x7f060055;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int app_icon = 0x7f0a0000;
    public static final int app_icon_foreground = 0x7f0a0001;
    public static final int app_icon_round = 0x7f0a0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0c0027;
    public static final int facebook_app_id = 0x7f0c0054;
    public static final int fb_login_protocol_scheme = 0x7f0c0055;

    private string() {}
  }
}
