package ca.solvefen.rallevel.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The name is the application ID followed by ".permission.C2D_MESSAGE".
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "ca.solvefen.survimobile.permission.C2D_MESSAGE";
  }
}
