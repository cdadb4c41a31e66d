/*
 * Wraps the activity's permission-settings call as a no-argument function value.
 */
package dev.selriro.android

internal class PermissionSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.permissionSettings()
}
