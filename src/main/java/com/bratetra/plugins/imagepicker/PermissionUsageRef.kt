package com.bratetra.plugins.imagepicker

// Supplies the configured usage text for each permission requested by pickImage
internal class PermissionUsageRef(private val plugin: ImagePickerPlugin) :
    (String) -> String? {

    /**
     * Delegates to the plugin, so the text comes from its current config.
     */
    private fun getPermissionUsage(permission: String): String? {
        return plugin.getPermissionUsage(permission)
    }

    override fun invoke(permission: String): String? {
        return getPermissionUsage(permission)
    }
}
