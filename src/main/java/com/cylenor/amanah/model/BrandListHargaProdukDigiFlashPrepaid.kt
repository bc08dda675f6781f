/*
 * Pairs a brand with a type as two mutable, non-null strings.
 */
package com.cylenor.amanah.model

class BrandListHargaProdukDigiFlashPrepaid (
    var brand: String,
    var type: String
)
