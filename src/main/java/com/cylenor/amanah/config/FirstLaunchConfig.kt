package com.cylenor.amanah.config

object FirstLaunchConfig {
    /** A first run shows the intro, which leads on to the login. */
    const val ENABLE_FIRST_LAUNCH_INTRO_NORMAL = true
}
