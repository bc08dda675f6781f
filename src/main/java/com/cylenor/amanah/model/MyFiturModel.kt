/*
 * Mutable holder of sixteen values; all are Strings except section, a Boolean.
 */
package com.cylenor.amanah.model

/**
 * Plain class rather than data class, so two instances are equal only when they are the same
 * object.
 */
class MyFiturModel(
    var idfitur: String,
    var fitur: String,
    var logo: String,
    var category: String,
    var groups: String,
    var titlebar: String,
    var label_input: String,
    var hint_input: String,
    var action: String,
    var type: String,
    var brand: String,
    var label: String,
    var section_name: String,
    var modey: String,
    var link_url: String,
    var section: Boolean
)
