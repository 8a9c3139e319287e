package model

/** What the native player plays: its episodes, the HTTP headers they need and the one to start. */
data class PlaybackEntity(
    val episodes: List<Episode> = emptyList(),
    val headers: Map<String, String> = emptyMap(),
    val index: Int = 0,
)
