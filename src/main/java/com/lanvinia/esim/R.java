package com.lanvinia.esim;

public final class R {

  private R() {}

  public static final class xml {
    private xml() {}

    public static int mars_esim_qr_paths = 2131820547;
  }
}
