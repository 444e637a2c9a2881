package ca.brisatra.simplex.systembars;

public final class R {
  private R() {}
}
