package com.cylenor.amanah.config

object Config {
    /** The backend's address, ending in "/". A setting (system property amanah.backend) that tests and tries point at the stand-in. */
    val BACKEND_URL: String = System.getProperty("amanah.backend", "http://127.0.0.1:8080/")
}
