/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether Fabric is on. Nothing
 * loads the new architecture here, so it stays off.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled;

  private DefaultNewArchitectureEntryPoint() {}
}
