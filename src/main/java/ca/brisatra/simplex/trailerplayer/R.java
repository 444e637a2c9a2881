package ca.brisatra.simplex.trailerplayer;

public final class R {
  private R() {}
}
