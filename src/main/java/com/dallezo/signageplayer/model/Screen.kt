package com.dallezo.signageplayer.model

/** The screen payload sent by the server and cached by StorageManager. */
data class Screen(
    val id: String = "",
    val name: String = "",
    val orientation: String = "landscape"
)
