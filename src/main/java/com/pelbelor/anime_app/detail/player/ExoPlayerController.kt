/*
 * Wraps one ExoPlayer that is built lazily and plays either a single local path or an episode list
 * with optional HTTP headers, passing its events to optional callbacks. The player is created by
 * setSurfaceView, playLocalFile or playEntity, and playMedia does nothing until one of these has
 * run. playEntity and playLocalFile load the list and clear any subtitle. After that,
 * selectEpisode and applySubtitles rebuild the media item from the stored episodes, headers and
 * subtitle. Callbacks are read only when each event fires, so they can be set or changed at any
 * time.
 */
package com.pelbelor.anime_app.detail.player

import model.Episode
import model.PlaybackEntity
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.Display
import android.view.SurfaceView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

@OptIn(UnstableApi::class)
class ExoPlayerController(private val context: Context) {
    private var player: ExoPlayer? = null
    private var surfaceView: SurfaceView? = null
    /**
     * Index into episodes of the item being played. playEntity clamps it to the list, and
     * selectEpisode changes it only to an index that exists.
     */
    private var currentIndex: Int = 0
    private var startPosition: Long = 0L
    /**
     * Set by applySubtitles and cleared by playEntity and playLocalFile. selectEpisode keeps it,
     * so the same subtitle is also attached to the next episode.
     */
    private var subtitleUrl: String? = null
    private var subtitleMime: String? = null
    private var headers: Map<String, String> = emptyMap()
    private var episodes: List<Episode> = emptyList()
    /**
     * Only filters text in onCues. The subtitle track itself stays attached to the media item.
     */
    private var subtitlesEnabled: Boolean = true
    /**
     * Receives whether the player is in the ready state and whether it is actually playing.
     */
    private var playingListener: ((Boolean, Boolean) -> Unit)? = null
    private var errorListener: ((PlaybackException) -> Unit)? = null
    private var videoSizeListener: ((Int, Int) -> Unit)? = null
    /**
     * Receives the HDR label, or null for none, and whether the current display reports support
     * for that label.
     */
    private var hdrListener: ((String?, Boolean) -> Unit)? = null
    private var endedListener: (() -> Unit)? = null
    private var cueListener: ((String) -> Unit)? = null

    fun setPlayingListener(listener: ((Boolean, Boolean) -> Unit)?) {
        playingListener = listener
    }

    fun setCueListener(listener: ((String) -> Unit)?) {
        cueListener = listener
    }

    fun setVideoSizeListener(listener: ((Int, Int) -> Unit)?) {
        videoSizeListener = listener
    }

    fun setHdrListener(listener: ((String?, Boolean) -> Unit)?) {
        hdrListener = listener
    }

    fun setEndedListener(listener: (() -> Unit)?) {
        endedListener = listener
    }

    fun setErrorListener(listener: ((PlaybackException) -> Unit)?) {
        errorListener = listener
    }

    /**
     * Replaces whatever the player held with a new source for url. When a subtitle is stored, it
     * is attached as a default-selected side-loaded track. The seek runs after prepare and is
     * skipped for 0, and playWhenReady starts playback as soon as enough is buffered.
     */
    fun playMedia(url: String, headers: Map<String, String>, startPosition: Long) {
        val mediaPlayer = player ?: return
        val mediaItemBuilder = MediaItem.Builder()
                .setUri(Uri.parse(url))
        val subUrl = subtitleUrl
        if (subUrl != null) {
            mediaItemBuilder.setSubtitleConfigurations(
                    listOf(
                            MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                                    .setMimeType(subtitleMime ?: MimeTypes.APPLICATION_SUBRIP)
                                    .setLanguage("zh")
                                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                    .build(),
                    )
            )
        }
        val mediaItem = mediaItemBuilder.build()
        mediaPlayer.setMediaSource(createMediaSourceFactory(url, headers).createMediaSource(mediaItem))
        mediaPlayer.prepare()
        if (startPosition > 0L) {
            mediaPlayer.seekTo(startPosition)
        }
        mediaPlayer.playWhenReady = true
    }

    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }

    /**
     * An episode with no name gives an empty string, so the list stays aligned with episode
     * indices.
     */
    fun getEpisodeNames(): List<String> = episodes.map { it.name.orEmpty() }

    fun getCurrentIndex(): Int = currentIndex

    fun getPosition(): Long = player?.currentPosition ?: 0L

    /**
     * While the duration is still unknown the player returns C.TIME_UNSET, which is reported here
     * as 0.
     */
    fun getDuration(): Long = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    /**
     * Restarts the current episode from the current position so that the new subtitle track is
     * loaded. If there is no episode at that index, the subtitle is only stored and is used by the
     * next playMedia call.
     */
    fun applySubtitles(url: String, mime: String) {
        subtitleUrl = url
        subtitleMime = mime
        val episodeUrl = episodes.getOrNull(currentIndex)?.url ?: return
        playMedia(episodeUrl, headers, player?.currentPosition ?: 0L)
    }

    /**
     * Disabling clears the shown text at once. Enabling shows nothing until the next cue change
     * arrives.
     */
    fun setSubtitlesEnabled(enabled: Boolean) {
        subtitlesEnabled = enabled
        if (!enabled) {
            cueListener?.invoke("")
        }
    }

    fun selectEpisode(index: Int) {
        val url = episodes.getOrNull(index)?.url ?: return
        // Another episode starts at its beginning, not at the position reached in the previous one.
        currentIndex = index
        playMedia(url, headers, 0L)
    }

    /**
     * Also creates the player if needed, so this can be the first call. After release, a later
     * playEntity builds a player that has no surface until this is called again.
     */
    fun setSurfaceView(surfaceView: SurfaceView) {
        this.surfaceView = surfaceView
        initPlayer()
        player?.setVideoSurfaceView(surfaceView)
    }

    /**
     * Any URL beginning with http, including https, goes through the HTTP source, with the headers
     * as default request properties and any User-Agent entry also applied as the agent string.
     * Other URLs, such as file paths, use DefaultDataSource.
     */
    private fun createMediaSourceFactory(url: String, headers: Map<String, String>): DefaultMediaSourceFactory {
        return if (url.startsWith("http")) {
            val dataSource = DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
            if (headers.isNotEmpty()) {
                dataSource.setDefaultRequestProperties(headers)
                headers["User-Agent"]?.let { dataSource.setUserAgent(it) }
            }
            DefaultMediaSourceFactory(dataSource)
        } else {
            DefaultMediaSourceFactory(DefaultDataSource.Factory(context))
        }
    }

    /**
     * Returns early when a player already exists, so repeated setup calls keep one instance with a
     * single listener.
     */
    private fun initPlayer() {
        if (player != null) return
        val instance = ExoPlayer.Builder(context).build()
        instance.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // The first argument comes from the playback state rather than from isPlaying,
                    // so a player that is ready but paused reports (true, false).
                    playingListener?.invoke(instance.playbackState == Player.STATE_READY, isPlaying)
                }

                override fun onPlayerError(error: PlaybackException) {
                    errorListener?.invoke(error)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    playingListener?.invoke(playbackState == Player.STATE_READY, instance.isPlaying)
                    if (playbackState == Player.STATE_ENDED) {
                        endedListener?.invoke()
                    }
                }

                override fun onTracksChanged(tracks: Tracks) {
                    reportHdrFormat(tracks)
                }

                // Joins the text of every cue that has text, one per line; for example, cues a, an
                // image cue and b give a and b on two lines. An empty string clears the display.
                // The StringBuilder keeps only the characters, not any styling spans.
                override fun onCues(cueGroup: CueGroup) {
                    if (!subtitlesEnabled) {
                        cueListener?.invoke("")
                        return
                    }
                    val sb = StringBuilder()
                    cueGroup.cues.forEach { cue ->
                        val t = cue.text ?: return@forEach
                        if (sb.isNotEmpty()) sb.append('\n')
                        sb.append(t)
                    }
                    cueListener?.invoke(sb.toString())
                }
                override fun  onVideoSizeChanged(videoSize: VideoSize) {
                    videoSizeListener?.invoke(videoSize.width, videoSize.height)
                }
            })
        player = instance
    }

    /**
     * Needs an Activity context to reach the display. Any other context, or a display without HDR
     * capabilities, gives false. HDR10 also counts as supported when only HDR10+ is listed.
     */
    private fun isHdrTypeSupported(hdrType: String): Boolean {
        val window = (context as? Activity)?.windowManager ?: return false
        val display = window.defaultDisplay ?: return false

        val supported = display.hdrCapabilities?.supportedHdrTypes ?: return false

        return when (hdrType) {
            "HDR10" -> supported.contains(Display.HdrCapabilities.HDR_TYPE_HDR10) ||
                    supported.contains(Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS)
            "杜比视界" -> supported.contains(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION)
            "HLG" -> supported.contains(Display.HdrCapabilities.HDR_TYPE_HLG)
            else -> false
        }
    }

    /**
     * Uses the first selected track of the first video group that has a selection. With no video
     * track selected, it reports (null, false).
     */
    private fun reportHdrFormat(tracks: Tracks) {
        val hdrFormat: Format? = tracks.groups
                .firstOrNull { group ->
                    group.type == C.TRACK_TYPE_VIDEO && (0 until group.length).any { group.isTrackSelected(it) }
                }
                ?.let { group -> (0 until group.length).firstOrNull { group.isTrackSelected(it) }
                    ?.let { group.getTrackFormat(it) }
                }
        if (hdrFormat == null) {
            hdrListener?.invoke(null, false)
            return
        }

        // Dolby Vision is checked first, by MIME type, so a Dolby Vision stream with ST2084
        // transfer is still given the Dolby Vision label rather than HDR10.
        val isDolbyVision = MimeTypes.VIDEO_DOLBY_VISION.equals(hdrFormat.sampleMimeType, ignoreCase = true)
        val transfer = hdrFormat.colorInfo?.colorTransfer
        val hdrType = when {
            isDolbyVision -> "杜比视界"
            transfer == C.COLOR_TRANSFER_ST2084 -> "HDR10"
            transfer == C.COLOR_TRANSFER_HLG -> "HLG"
            else -> null
        }
        // Content with no HDR label gives (null, false) without querying the display.
        hdrListener?.invoke(hdrType, hdrType != null && isHdrTypeSupported(hdrType))
    }

    fun isPlaying(): Boolean = player?.isPlaying ?: false

    /**
     * Only clears playWhenReady, so the position and buffer are kept and play resumes from the
     * same point.
     */
    fun pause() {
        player?.playWhenReady = false
    }

    fun play() {
        player?.playWhenReady = true
    }

    /**
     * Treats the path as a one-item episode list without headers or subtitles, so selectEpisode
     * and applySubtitles work on it as on any other list.
     */
    fun playLocalFile(path: String, startPosition: Long) {
        initPlayer()
        subtitleUrl = null
        subtitleMime = null
        headers = emptyMap()
        episodes = listOf(Episode(name = "本地", url = path))
        currentIndex = 0
        this.startPosition = startPosition
        playMedia(path, headers, startPosition)
    }

    fun playEntity(entity: PlaybackEntity, startPosition: Long) {
        initPlayer()
        subtitleUrl = null
        subtitleMime = null
        headers = entity.headers
        episodes = entity.episodes
        // Clamps the index to the list. For example, with three episodes, index 5 becomes 2 and -1
        // becomes 0. An empty list gives 0, the lookup below then fails, and nothing is played.
        currentIndex = entity.index.coerceIn(0, (episodes.size - 1).coerceAtLeast(0))
        this.startPosition = startPosition
        val url = episodes.getOrNull(currentIndex)?.url ?: return
        playMedia(url, headers, startPosition)
    }

    /**
     * Frees the player but keeps the listeners, which the next player created by initPlayer uses.
     */
    fun release() {
        player?.release()
        player = null
        surfaceView = null
    }

    /**
     * Does nothing before a player exists.
     */
    fun seekTo(position: Long) {
        player?.seekTo(position)
    }
}
