package io.flutter.plugins.videoplayer

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The streaming format Dart hints for a remote URI; sent by name. */
enum class PlatformVideoFormat {
    SS,
    DASH,
    HLS,
}

/** What Dart sends to create a player. */
data class CreationOptions(
    val uri: String,
    val formatHint: PlatformVideoFormat?,
    val httpHeaders: Map<String, String>,
    val userAgent: String?,
)

/** The ids of a player that renders into a texture, sent as {playerId, textureId}. */
data class TexturePlayerIds(val playerId: Long, val textureId: Long)

/** The plugin's host API: one MethodChannel, the method name picks the call. */
interface AndroidVideoPlayerApi {
    fun initialize()

    fun createForPlatformView(options: CreationOptions): Long

    fun createForTextureView(options: CreationOptions): TexturePlayerIds

    fun dispose(playerId: Long)

    fun setMixWithOthers(mixWithOthers: Boolean)

    fun getLookupKeyForAsset(asset: String, packageName: String?): String

    companion object {
        const val CHANNEL = "dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi"

        /** Handles the host API's calls with api; a null api removes the handler. */
        fun setUp(messenger: BinaryMessenger, api: AndroidVideoPlayerApi?) =
            serve(messenger, CHANNEL, api) { impl, call ->
                when (call.method) {
                    "initialize" -> impl.initialize()
                    "createForPlatformView" -> impl.createForPlatformView(creationOptions(call))
                    "createForTextureView" -> impl.createForTextureView(creationOptions(call)).let {
                        mapOf("playerId" to it.playerId, "textureId" to it.textureId)
                    }
                    "dispose" -> impl.dispose(call.argument<Number>("playerId")!!.toLong())
                    "setMixWithOthers" -> impl.setMixWithOthers(call.argument<Boolean>("mixWithOthers")!!)
                    "getLookupKeyForAsset" ->
                        impl.getLookupKeyForAsset(call.argument("asset")!!, call.argument("packageName"))
                    else -> NotImplemented
                }
            }
    }
}

/** A player's own API, on a channel whose name ends with the player id. */
interface VideoPlayerInstanceApi {
    fun setLooping(looping: Boolean)

    fun setVolume(volume: Double)

    fun setPlaybackSpeed(speed: Double)

    fun play()

    fun pause()

    fun seekTo(position: Long)

    fun getCurrentPosition(): Long

    companion object {
        const val CHANNEL = "dev.flutter.pigeon.video_player_android.VideoPlayerInstanceApi"

        /** Handles the calls on "$CHANNEL.$suffix" with api; a null api removes the handler. */
        fun setUp(messenger: BinaryMessenger, api: VideoPlayerInstanceApi?, suffix: String) =
            serve(messenger, "$CHANNEL.$suffix", api) { impl, call ->
                when (call.method) {
                    "setLooping" -> impl.setLooping(call.argument<Boolean>("looping")!!)
                    "setVolume" -> impl.setVolume(call.argument<Number>("volume")!!.toDouble())
                    "setPlaybackSpeed" -> impl.setPlaybackSpeed(call.argument<Number>("speed")!!.toDouble())
                    "play" -> impl.play()
                    "pause" -> impl.pause()
                    "seekTo" -> impl.seekTo(call.argument<Number>("position")!!.toLong())
                    "getCurrentPosition" -> impl.getCurrentPosition()
                    else -> NotImplemented
                }
            }
    }
}

private object NotImplemented

/** Puts on the channel a handler that hands each call to api and replies; a null api removes it. */
private fun <T : Any> serve(messenger: BinaryMessenger, channel: String, api: T?, dispatch: (T, MethodCall) -> Any?) {
    MethodChannel(messenger, channel).setMethodCallHandler(
        api?.let { MethodChannel.MethodCallHandler { call, result -> reply(result) { dispatch(it, call) } } },
    )
}

/** Replies with what call returns (null for Unit), or with the exception as an error. */
private fun reply(result: MethodChannel.Result, call: () -> Any?) {
    val value = try {
        call()
    } catch (e: Throwable) {
        result.error(e.javaClass.simpleName, e.message, null)
        return
    }
    when (value) {
        NotImplemented -> result.notImplemented()
        Unit -> result.success(null)
        else -> result.success(value)
    }
}

private fun creationOptions(call: MethodCall): CreationOptions {
    val hint = call.argument<String>("formatHint")
    return CreationOptions(
        uri = call.argument("uri")!!,
        formatHint = PlatformVideoFormat.entries.firstOrNull { it.name == hint },
        httpHeaders = call.argument<Map<String, String>>("httpHeaders") ?: emptyMap(),
        userAgent = call.argument("userAgent"),
    )
}
