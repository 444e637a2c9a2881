package ca.brisatra.simplex.playerchrome;

public final class R {
  private R() {}
}
