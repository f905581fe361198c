package au.com.melmeren.pointsdk;

public final class R {
  private R() {}
}
