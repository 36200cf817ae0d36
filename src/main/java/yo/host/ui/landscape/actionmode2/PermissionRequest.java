/*
 * Describes one permission request with the permission name, a request code, a label and a
 * PermissionCallback.
 */
package yo.host.ui.landscape.actionmode2;

import kotlin.jvm.internal.Intrinsics;

import app.main.PermissionCallback;

public final class PermissionRequest {
    public int code;
    public String label;
    public PermissionCallback permissionState;
    public String permissionName;

    public PermissionRequest(String permission) {
        // The name must not be null, while code starts at zero and label and permissionState stay
        // null until assigned.
        Intrinsics.checkParameterIsNotNull(permission, "permission");
        this.permissionName = permission;
    }
}
