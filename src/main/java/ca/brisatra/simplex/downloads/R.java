package ca.brisatra.simplex.downloads;

public final class R {
  private R() {}
}
