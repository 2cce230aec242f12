/*
 * Runs the voice-recording step of the AI family flow: the hold button starts a recording session
 * and releasing it stops the session, and the recorded file can then be played back before the
 * view model returns a video URL. AiFamilyVoiceRoute owns the local recording and playback state
 * and passes it down to the stateless AiFamilyVoiceScreen, which reports presses and taps back
 * through callbacks. A recording ends when the finger lifts or after 30 seconds. Handing off the
 * avatar always waits until recording has stopped and the video preload has finished.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyContactLink
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyGenerateQueuedDialog
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyPageTitle
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyVoiceViewModel
import com.brinobex.elderly.general.ui.aifamily.logic.AvatarVideoPreloader
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Connects AiFamilyVoiceViewModel to the screen. The view model state supplies the video URL,
 * toast messages and the queued flag. Local state tracks recording, the recorded file and audition
 * playback, and the callbacks receive the avatar URL and the dialog confirmation.
 */
@Composable
fun AiFamilyVoiceRoute(
    genderName: String,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onAvatarReady: (String) -> Unit,
    onRecordFinished: () -> Unit,
    onGenerateQueuedConfirmed: () -> Unit
) {
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    val context = LocalContext.current
    val viewModel: AiFamilyVoiceViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // This is true only after startVoiceSession reports success, so a refused session leaves the
    // button looking idle.
    var isRecording by remember { mutableStateOf(false) }
    var recordedFile by remember { mutableStateOf<File?>(null) }
    var isPlayingAudition by remember { mutableStateOf(false) }
    // This is set on press and cleared on release, so the permission result starts recording only
    // while the user is still asking for it.
    var shouldStartAfterPermission by remember { mutableStateOf(false) }
    // The player is kept in state so that stopAudition, the completion listener and dispose all
    // release the same instance.
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    // This is saveable, unlike the state above, so the queued dialog stays up across configuration
    // changes even after the view model flag has been consumed.
    var showGenerateQueuedDialog by rememberSaveable { mutableStateOf(false) }

    // Stopping is wrapped in runCatching so that a player in a bad state still reaches release.
    // Clearing the field and the flag makes the next audition build a new player.
    fun stopAudition() {
        mediaPlayer?.run {
            runCatching { if (isPlaying) stop() }
            release()
        }
        mediaPlayer = null
        isPlayingAudition = false
    }

    // Any audition is stopped first so playback and recording never overlap.
    fun startRecording() {
        stopAudition()
        isRecording = viewModel.startVoiceSession()
    }

    // The guard means only the first caller reaches the view model when both the release and the
    // timeout fire. Whatever file the callback delivers replaces the previous recording.
    fun stopRecording() {
        if (!isRecording) return
        isRecording = false
        viewModel.stopVoiceSession(false) { file ->
            recordedFile = file
        }
    }

    // Recording stops on its own once the maximum duration is reached
    LaunchedEffect(isRecording) {
        // Because the effect is keyed on isRecording, releasing at 12 s changes the key and
        // cancels this delay. Holding from 0 s to 30 s reaches stopRecording.
        if (!isRecording) return@LaunchedEffect
        delay(AI_FAMILY_MAX_RECORD_DURATION_MILLIS)
        // This is checked again in case the recording was stopped without the key changing yet.
        if (isRecording) stopRecording()
    }

    // Keyed on the URL, so a new URL cancels the previous wait together with its async preload.
    LaunchedEffect(state.videoUrl) {
        val videoUrl = state.videoUrl ?: return@LaunchedEffect
        // The preload starts right away, so it runs while the user may still be recording.
        val preload = async {
            AvatarVideoPreloader.preload(context, videoUrl)
        }
        // This suspends until isRecording is false, so onAvatarReady is never called in the middle
        // of a recording.
        snapshotFlow { isRecording }.first { !it }
        preload.await()
        onAvatarReady(videoUrl)
    }

    LaunchedEffect(state.message) {
        // A null message does nothing. Otherwise the message is toasted and then acknowledged to
        // the view model straight away.
        val message = state.message ?: return@LaunchedEffect
        ToastUtils.showShort(message)
        viewModel.consumeMessage()
    }

    LaunchedEffect(state.generateQueued) {
        // The one-shot view model flag is turned into the local saveable flag that shows the
        // dialog.
        if (!state.generateQueued) return@LaunchedEffect
        showGenerateQueuedDialog = true
        viewModel.consumeGenerateQueued()
    }

    val recordPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted || !shouldStartAfterPermission) return@rememberLauncherForActivityResult
        // The flag is cleared before starting, so a second grant callback cannot start a second
        // session.
        shouldStartAfterPermission = false
        startRecording()
    }

    // When the route leaves composition, the player is released and a running voice session is
    // cancelled, so a clip cut off by leaving is neither written nor uploaded.
    DisposableEffect(Unit) {
        onDispose {
            mediaPlayer?.release()
            viewModel.stopVoiceSession(true) {}
        }
    }

    AiFamilyVoiceScreen(
        isGirl = genderName == "girl",
        isRecording = isRecording,
        hasRecording = recordedFile != null,
        isPlayingAudition = isPlayingAudition,
        onBackClick = onBackClick,
        onCloseClick = onCloseClick,
        onContactClick = onContactClick,
        onHoldStart = {
            shouldStartAfterPermission = true
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // shouldStartAfterPermission was set just before this check, so if the permission
                // dialog is shown instead, the launcher can tell that a start was requested.
                startRecording()
            } else {
                recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        onHoldEnd = {
            stopRecording()
            shouldStartAfterPermission = false
        },
        onAuditionClick = {
            val audioFile = recordedFile
            if (audioFile == null) {
                // Tapping before any recording exists does nothing.
                return@AiFamilyVoiceScreen
            }
            if (isPlayingAudition) {
                // A tap during playback acts as a toggle and stops it.
                stopAudition()
                return@AiFamilyVoiceScreen
            }
            runCatching {
                // Each audition builds a new player. prepare is the synchronous call, so the file
                // is loaded on this thread before start.
                val player = MediaPlayer()
                mediaPlayer = player
                player.apply {
                    setDataSource(audioFile.absolutePath)
                    // When playback finishes, the player releases itself and clears the same state
                    // as stopAudition, so the label goes back to play.
                    setOnCompletionListener {
                        it.release()
                        mediaPlayer = null
                        isPlayingAudition = false
                    }
                    prepare()
                    start()
                }
                isPlayingAudition = true
            }.onFailure { stopAudition() }
        }
    )

    // Confirming hides the dialog before handing control to the caller.
    if (showGenerateQueuedDialog) {
        AiFamilyGenerateQueuedDialog(
            onConfirm = {
                showGenerateQueuedDialog = false
                onGenerateQueuedConfirmed()
            }
        )
    }
}

/**
 * Holds no state of its own and draws from its parameters. A background image sits behind the
 * header and title, a weighted center holds the hints and the voice wave, and the audition, hold
 * and contact controls are stacked at the bottom.
 */
@Composable
fun AiFamilyVoiceScreen(
    isGirl: Boolean,
    isRecording: Boolean,
    hasRecording: Boolean,
    isPlayingAudition: Boolean,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onHoldStart: () -> Unit,
    onHoldEnd: () -> Unit,
    onAuditionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            AiFamilyCreationHeader(
                onBackClick = onBackClick,
                onCloseClick = onCloseClick
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 25.dp)
            ) {
                AiFamilyPageTitle(
                    titleRes = R.string.afb_voice_generating,
                    stepRes = R.string.afb_voice_please_wait
                )
                // weight(1f) takes all the leftover height, which pushes the buttons below to the
                // bottom edge.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 98.dp)
                        .weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Image(
                        painter = painterResource(if (isGirl) R.drawable.ic_afb_gender_girl else R.drawable.ic_afb_gender_boy),
                        contentDescription = null,
                        modifier = Modifier.size(105.dp, 127.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.afb_voice_hint_line1),
                        color = AiFamilyVoiceTitleColor,
                        fontSize = 22.sp,
                        lineHeight = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = stringResource(R.string.afb_voice_hint_line2),
                        color = AiFamilyVoiceTitleColor,
                        fontSize = 22.sp,
                        lineHeight = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    // This gap shrinks by 20 dp while the listening hint and its 10 dp spacer are
                    // shown, which limits how far the wave moves down.
                    Spacer(modifier = Modifier.height(if (isRecording) 58.dp else 78.dp))

                    Column(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        if (isRecording) {
                            Text(
                                text = stringResource(R.string.afb_voice_listening_hint),
                                color = AiFamilyVoiceListeningHintColor,
                                fontSize = 12.sp,
                                lineHeight = 20.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                        // The wave animates while recording or while the audition is playing, and
                        // stays still otherwise.
                        AiFamilyVoiceWave(
                            animated = isRecording || isPlayingAudition,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(VoiceWaveAspectRatio)
                        )
                    }
                }

                // The audition button appears only once a recording file exists.
                if (hasRecording) {
                    AiFamilyVoiceAuditionButton(
                        isPlaying = isPlayingAudition,
                        onClick = onAuditionClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }
                AiFamilyVoiceHoldButton(
                    isRecording = isRecording,
                    onHoldStart = onHoldStart,
                    onHoldEnd = onHoldEnd,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                )
                Spacer(modifier = Modifier.height(12.dp))
                AiFamilyContactLink(onClick = onContactClick)
            }
        }
    }
}

/**
 * Looks pressed when isRecording is true, not when a finger is down, so it reflects whether a
 * session actually started.
 */
@Composable
private fun AiFamilyVoiceHoldButton(
    isRecording: Boolean,
    onHoldStart: () -> Unit,
    onHoldEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both the colour and the scale animate over 150 ms toward their recording or idle values.
    val fillColor by animateColorAsState(
        targetValue = if (isRecording) AiFamilyHoldButtonPressingColor else AiFamilyHoldButtonColor,
        animationSpec = tween(durationMillis = 150),
        label = "afb-voice-button-color"
    )
    val scale by animateFloatAsState(
        targetValue = if (isRecording) 0.97f else 1.0f,
        animationSpec = tween(durationMillis = 150),
        label = "afb-voice-button-scale"
    )
    // graphicsLayer comes before background, so the circular fill shrinks too. At 0.97 the 56 dp
    // button draws at about 54.3 dp high.
    Box(
        modifier = modifier
            .height(56.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .background(fillColor, CircleShape)
            .pointerInput(Unit) {
                // onPress calls onHoldStart, waits in tryAwaitRelease until the finger lifts or
                // the gesture is cancelled, and then always calls onHoldEnd, so a cancelled
                // gesture still stops recording.
                detectTapGestures(
                    onPress = {
                        onHoldStart()
                        tryAwaitRelease()
                        onHoldEnd()
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.afb_voice_hold_to_talk),
            color = Color.White,
            fontSize = 20.sp,
            lineHeight = 30.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp
        )
    }
}

/**
 * Uses one rounded shape for the clip, the fill and the border, so all three line up. The label
 * switches between play and stop.
 */
@Composable
private fun AiFamilyVoiceAuditionButton(
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(36.dp)
    Box(
        modifier = modifier
            .height(56.dp)
            .clip(shape)
            .background(AiFamilyAuditionButtonColor)
            .border(
                width = 1.78.dp,
                color = AiFamilyAuditionButtonBorder,
                shape = shape
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(if (isPlaying) R.string.afb_voice_stop_audition else R.string.afb_voice_play_audition),
            color = AiFamilyAuditionTextColor,
            fontSize = 18.sp,
            lineHeight = 27.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.36.sp
        )
    }
}

/**
 * Loops the voice_wave Lottie asset forever while animated is true. restartOnPlay restarts it from
 * the beginning each time it begins playing again.
 */
@Composable
private fun AiFamilyVoiceWave(
    animated: Boolean,
    modifier: Modifier = Modifier
) {
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("voice_wave.lottie"))
    val progress by animateLottieCompositionAsState(
        composition = composition,
        iterations = LottieConstants.IterateForever,
        isPlaying = animated,
        restartOnPlay = true
    )
    LottieAnimation(
        composition = composition,
        progress = { if (animated) progress else 0f },
        modifier = modifier
    )
}

/**
 * Preview of the idle screen, with no recording and no playback.
 */
@Preview
@Composable
private fun AiFamilyVoicePreview() {
    ElderlyGeneralTheme {
        AiFamilyVoiceScreen(
            isGirl = true,
            isRecording = false,
            hasRecording = false,
            isPlayingAudition = false,
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onHoldStart = {},
            onHoldEnd = {},
            onAuditionClick = {}
        )
    }
}

private val AiFamilyVoiceTitleColor = Color(0xFF1E1E1E)
private val AiFamilyVoiceWaitColor = Color(0xFF8E8E93)
private val AiFamilyVoiceLinkColor = Color(0xFF2B7CE9)
private val AiFamilyHoldButtonColor = Color(0xFF6B6B6B)
private val AiFamilyHoldButtonPressingColor = Color(0xFF565656)
private val AiFamilyAuditionButtonColor = Color(0xFFF0F4FA)
private val AiFamilyAuditionButtonBorder = Color(0xFFD7E1F0)
private val AiFamilyAuditionTextColor = Color(0xFF6E6C6A)
private val AiFamilyVoiceListeningHintColor = Color(0xFF8A8A8A)
/**
 * This is the 30-second cap that the timer effect in the route enforces on one recording.
 */
private const val AI_FAMILY_MAX_RECORD_DURATION_MILLIS = 30_000L
/**
 * The width-to-height ratio is 9.375, so a 360 dp wide wave is 38.4 dp tall.
 */
private const val VoiceWaveAspectRatio = 750f / 80f
