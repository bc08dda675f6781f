/*
 * A plain pair of mutable strings: a brand and a type.
 */
package com.cylenor.amanah.model

class TypeListHargaProdukDigiFlashPrepaid (
    var brand: String,
    var type: String
)
