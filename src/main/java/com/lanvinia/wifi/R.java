package com.lanvinia.wifi;

public final class R {
  private R() {}
}
