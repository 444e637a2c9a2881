package ca.brisatra.simplex.appupdate;

public final class R {
  private R() {}
  public static final class xml {
    private xml() {}
    public static int app_update_paths = 0x7f150000;
  }
}
