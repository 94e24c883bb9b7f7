package com.bratetra.plugins.imagepicker

// Supplies the configured usage text for each permission requested by pickImage
internal class PermissionUsageRef(plugin: ImagePickerPlugin) :
    (String) -> String? {

    private val plugin = plugin

    /**
     * Delegates to the plugin, so the text comes from its current config.
     */
    private fun fn(permission: String): String? {
        return plugin.getPermissionUsage(permission)
    }

    override fun invoke(p1: String): String? {
        return fn(p1)
    }
}
