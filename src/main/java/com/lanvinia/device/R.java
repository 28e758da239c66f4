package com.lanvinia.device;

public final class R {

  private R() {}

  public static final class xml {
    private xml() {}

    public static int mars_app_update_paths = 2131820546;
  }
}
