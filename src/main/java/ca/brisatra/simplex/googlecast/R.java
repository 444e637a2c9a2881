package ca.brisatra.simplex.googlecast;

public final class R {
  private R() {}
}
