package com.cylenor.amanah.slider

/** A dashboard banner: its image URL, title, text and the page it links to (may be empty). */
class Model(
    var image: String,
    var judul: String,
    var pesan: String,
    var link: String
)
