/*
 * Holds three mutable String values and has an empty class body.
 */
package com.cylenor.amanah.model

class MyConfigModel(
    var name: String,
    var label: String,
    var valueconfig: String
) {}
