/*
 * Holds eight mutable String values, including amount, which is kept as text rather than a number.
 */
package com.cylenor.amanah.model

class MyMutasiSaldoModel (
    var id : String,
    var account_id : String,
    var amount : String,
    var mutasi : String,
    var keterangan : String,
    var ref_id : String,
    var type : String,
    var dates : String
)
