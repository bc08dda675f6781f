/*
 * Holds seven mutable values for one entry, with no logic or validation.
 */
package com.cylenor.amanah.model

class ListPaketInternet(
    var idPaket : Int,
    var namaPaket : String,
    var hargaPaket : Int,
    var textHargaPaket : String,
    var cashback : String,
    var keterangan : String,
    var imgPaket : String
)
