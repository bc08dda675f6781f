/*
 * Carries one inbox entry: an Int id and five mutable, non-null string fields.
 */
package com.cylenor.amanah.model

class Inbox (
    var id: Int,
    var judul: String,
    var pesan: String,
    var tanggal: String,
    var status: String,
    var type: String
)
