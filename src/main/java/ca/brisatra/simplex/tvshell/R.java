package ca.brisatra.simplex.tvshell;

public final class R {
  private R() {}
}
