/*
 * Receives the grant results for the permissions of one request.
 */
package app.main;

public abstract class PermissionCallback {
    public abstract void onResult(int[] grantResults);
}
