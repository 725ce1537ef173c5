/*
 * Holds the name of the app-specific C2D_MESSAGE permission as a constant.
 */
package co.quadano.shellnetapplication;

public final class Permissions {

  public static final class C2dMessagePermission {

    public static final String PERMISSION_C2D_MESSAGE = "co.quadano.shellnetapplication.permission.C2D_MESSAGE";
  }
}
