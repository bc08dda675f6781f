/*
 * Holds a single mutable, non-null brand string; as a plain class, instances compare by identity.
 */
package com.cylenor.amanah.model

class BrandListHargaProdukDigiFlashPasca (
    var brand: String
)
