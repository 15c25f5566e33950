/*
 * Wraps an ExoPlayer behind PlatformPlayer and exposes playback as one PlayerSnapshot StateFlow. A
 * main-thread coroutine copies position, duration, buffer and play state into the snapshot every
 * 250 ms, and player listener callbacks add errors and video size as they happen. load() clears
 * the snapshot, remembers the requested audio track and prepares the item. That audio choice is
 * applied when tracks change or when selectAudioTrack is called. release() stops polling and frees
 * the player.
 */
package de.beltevia.media

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@OptIn(UnstableApi::class)
class AndroidPlayer(context: Context) : PlatformPlayer {

    /**
     * The Main dispatcher keeps the polling reads of the player on the main thread, and
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(PlayerSnapshot())
    override val state: StateFlow<PlayerSnapshot> = _state
    /**
     * This class only stores the mode and never reads it back.
     */
    val fitMode = MutableStateFlow("original")

    override fun setFitMode(mode: String) { fitMode.value = mode }

    val exo: ExoPlayer = ExoPlayer.Builder(context)
        .setRenderersFactory(
            DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER),
        )
        .setLoadControl(
            DefaultLoadControl.Builder()
                // Larger cushion against network jitter, plus a byte cap so a
                // high-bitrate stream can't balloon RAM.
                .setBufferDurationsMs(30_000, 600_000, 2_000, 4_000)
                .setTargetBufferBytes(
                    (Runtime.getRuntime().maxMemory() / 3)
                        .coerceIn(32L * 1024 * 1024, 200L * 1024 * 1024)
                        .toInt(),
                )
                .setPrioritizeTimeOverSizeThresholds(false)
                .build(),
        )
        // 10 s seek steps in both directions.
        .setSeekBackIncrementMs(10_000)
        .setSeekForwardIncrementMs(10_000)
        .build()
        .apply {
            // Embedded subtitle tracks are ignored.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // The error stays in the snapshot until the next load() replaces it.
                    _state.value = _state.value.copy(error = "${error.errorCodeName}: ${error.message.orEmpty()}")
                }
                override fun onTracksChanged(tracks: Tracks) {
                    // applyAudio clears pendingAudio only on success, so an index that does not
                    // exist yet is retried on each later track change.
                    pendingAudio?.let { applyAudio(it, tracks) }
                }
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    _state.value = _state.value.copy(videoWidth = videoSize.width, videoHeight = videoSize.height)
                }
            })
        }

    init {
        scope.launch {
            while (isActive) {
                update()
                delay(250)
            }
        }
    }

    private fun update() {
        // Before the duration is known it reads as C.TIME_UNSET, so it is reported as 0.
        val d = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 }
        _state.value = _state.value.copy(
            positionSec = exo.currentPosition / 1000.0,
            durationSec = (d ?: 0L) / 1000.0,
            bufferedSec = exo.bufferedPosition / 1000.0,
            isPlaying = exo.isPlaying,
            isBuffering = exo.playbackState == Player.STATE_BUFFERING || (exo.playbackState == Player.STATE_IDLE && _state.value.error == null),
            ended = exo.playbackState == Player.STATE_ENDED,
        )
    }

    // Captured at load(); applied once the stream's audio tracks become
    // available (onTracksChanged).
    private var pendingAudio: Int? = null

    override fun load(url: String, hls: Boolean, startSeconds: Double, audioIndex: Int?) {
        // A fresh snapshot drops the previous item's error, video size and position.
        _state.value = PlayerSnapshot()
        // Null or 0 leaves the default audio selection alone; for example 2 queues the third audio
        // group.
        pendingAudio = audioIndex?.takeIf { it > 0 }
        val builder = MediaItem.Builder().setUri(url)
        if (hls) builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        // Pin live playback speed to 1x.
        builder.setLiveConfiguration(
            MediaItem.LiveConfiguration.Builder()
                .setMinPlaybackSpeed(1.0f)
                .setMaxPlaybackSpeed(1.0f)
                .build(),
        )
        // The start offset is converted to milliseconds and truncated, so 12.5 becomes 12500.
        exo.setMediaItem(builder.build(), (startSeconds * 1000).toLong())
        exo.prepare()
    }

    private fun applyAudio(index: Int, tracks: Tracks) {
        // The index counts only audio groups in their listed order. An out-of-range index returns
        // early and leaves pendingAudio set.
        val group = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.getOrNull(index) ?: return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
        pendingAudio = null
    }

    override fun selectAudioTrack(index: Int) {
        // Setting pendingAudio first means that if the group is not present yet, onTracksChanged
        // applies it later. Unlike load(), 0 is accepted here.
        pendingAudio = index
        applyAudio(index, exo.currentTracks)
    }

    override fun play() = exo.play()
    override fun pause() = exo.pause()
    override fun seekTo(seconds: Double) = exo.seekTo((seconds * 1000).toLong())

    override fun release() {
        // The scope is cancelled first so the polling loop cannot read the player after it is
        // released.
        scope.cancel()
        exo.release()
    }
}
