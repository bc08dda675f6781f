/*
 * Pairs two mutable String values, category and laba, with no behaviour.
 */
package com.cylenor.amanah.model

class MyProductCategoryModel(
    var category: String,
    var laba: String
) {

}
