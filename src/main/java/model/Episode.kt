package model

/** One playable episode of a PlaybackEntity. */
data class Episode(
    val name: String? = null,
    val url: String? = null,
)
