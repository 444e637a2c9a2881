package ca.brisatra.simplex.devicecontrols;

public final class R {
  private R() {}
}
