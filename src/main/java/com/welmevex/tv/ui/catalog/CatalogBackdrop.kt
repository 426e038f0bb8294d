/*
 * Shows a poster as a full-screen backdrop and cross-fades between two image slots when posterUrl
 * changes. A LaunchedEffect keyed on the URL and container size picks the slot for the new poster,
 * resets the alphas and passes the URL to BackdropTransitionState. Each slot is drawn by
 * BackdropLayer, whose load callbacks come back tagged with the slot, URL and generation.
 * finishPending fades the loaded slot in and commits it only while the transition state still
 * matches those tags, so late results from replaced loads are ignored. Nothing is drawn or loaded
 * until the measured container size gives a decode size.
 */
package com.welmevex.tv.ui.catalog

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Size
import com.welmevex.tv.ui.readDeviceMemoryProfile
import com.welmevex.tv.ui.adaptive.LocalAdaptiveLayout
import com.welmevex.tv.ui.theme.Kin4ikTheme
import com.welmevex.tv.ui.theme.effectiveDurationMillis
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun CatalogBackdrop(
    posterUrl: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val adaptive = LocalAdaptiveLayout.current
    val isTv = adaptive.isTv
    val deviceMemory = remember(context) { readDeviceMemoryProfile(context) }
    // The low-RAM flag only counts on TV; it is passed to backdropDecodeSize and can change the
    // decode size.
    val isLowRamTv = isTv && deviceMemory.isLowRam
    val scope = rememberCoroutineScope()
    val background = Kin4ikTheme.colors.background
    val fadeMillis = effectiveDurationMillis(
        Kin4ikTheme.motion.backdropMs,
        Kin4ikTheme.reduceMotion,
    )

    // The size starts at IntSize.Zero and is set by onSizeChanged; the effect below is keyed on
    // it, so the first real measurement restarts the load logic.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    var manualRetryGeneration by remember { mutableIntStateOf(0) }
    var transitionRevision by remember { mutableIntStateOf(0) }
    val transition = remember {
        // Each change of the transition state bumps transitionRevision, which only recomposes the
        // layers, so the visible one keeps its image.
        BackdropTransitionState { transitionRevision++ }
    }
    // There are two slots, indexed 0 and 1; the incoming slot is always 1 - transition.front.
    val slotAlpha = remember { listOf(Animatable(0f), Animatable(0f)) }
    var pendingFadeJob by remember { mutableStateOf<Job?>(null) }

    // A null result blocks both rendering and loading, because the effect returns early and the
    // layers are skipped.
    val decodeSize = remember(containerSize, isLowRamTv) {
        backdropDecodeSize(
            containerSize.width,
            containerSize.height,
            isLowRamTv,
        )
            ?.let { (width, height) -> Size(width, height) }
    }

    // Decides which slot receives the new poster and resets the alphas of the slots involved
    // before the transition state starts loading it.
    LaunchedEffect(posterUrl, containerSize) {
        if (transition.cancelIfBlankTarget(posterUrl)) {
            pendingFadeJob?.cancel()
            slotAlpha[1 - transition.front].snapTo(0f)
            return@LaunchedEffect
        }
        if (posterUrl == null) return@LaunchedEffect
        if (decodeSize == null) return@LaunchedEffect
        // The poster already on screen is kept as is: any half-finished fade is dropped and the
        // incoming slot is hidden.
        if (transition.shows(posterUrl)) {
            pendingFadeJob?.cancel()
            slotAlpha[1 - transition.front].snapTo(0f)
            transition.retainVisible()
            return@LaunchedEffect
        }
        val incomingSlot = 1 - transition.front
        // A fade that is still running is finished at once. For example, if slot 1 is at alpha 0.4
        // showing B and C arrives, slot 1 snaps to 1, the front slot snaps to 0, and B is promoted
        // before C starts.
        if (slotAlpha[incomingSlot].value > 0f) {
            pendingFadeJob?.cancel()
            slotAlpha[incomingSlot].snapTo(1f)
            slotAlpha[transition.front].snapTo(0f)
            transition.promoteIncoming()
            if (transition.shows(posterUrl)) {
                transition.retainVisible()
                return@LaunchedEffect
            }
        }
        // front is read again because promoteIncoming may have changed which slot is in front.
        val nextIncoming = 1 - transition.front
        pendingFadeJob?.cancel()
        slotAlpha[nextIncoming].snapTo(0f)
        transition.begin(posterUrl)
    }

    fun finishPending(slot: Int, callbackUrl: String, callbackGeneration: Int) {
        // The first check ignores load results for a slot whose URL or generation has since been
        // replaced.
        if (!transition.successMatches(slot, callbackUrl, callbackGeneration)) return
        pendingFadeJob?.cancel()
        pendingFadeJob = scope.launch {
            // A duration of zero or less, as effectiveDurationMillis may return under reduced
            // motion, shows the slot at once without animating.
            if (fadeMillis <= 0) {
                slotAlpha[slot].snapTo(1f)
            } else {
                slotAlpha[slot].animateTo(
                    targetValue = 1f,
                    animationSpec = tween(durationMillis = fadeMillis),
                )
            }
            // The check runs again after the fade because a new posterUrl can arrive while the
            // animation suspends.
            if (!transition.successMatches(slot, callbackUrl, callbackGeneration)) {
                // Superseded by a newer incoming slot — do not leave an invisible promoted slot opaque.
                if (transition.front != slot) {
                    slotAlpha[slot].snapTo(0f)
                }
                return@launch
            }
            // Only a successful commit hides the other slot, so the old poster stays under the new
            // one until the new one is fully opaque.
            if (transition.commit(slot, callbackUrl, callbackGeneration)) {
                slotAlpha[1 - transition.front].snapTo(0f)
            }
        }
    }

    val renderRevision = manualRetryGeneration
    // Reading the transition revision redraws the slots whenever the transition state changes.
    transitionRevision

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background)
            .onSizeChanged { containerSize = it },
        contentAlignment = Alignment.TopStart,
    ) {
        if (decodeSize != null) {
            // A retry bumps the revision, which recreates both layers.
            key(renderRevision) {
                for (slot in 0 until 2) {
                    // Empty or blank slots draw nothing.
                    val url = transition.urlAt(slot)?.takeIf { it.isNotBlank() } ?: continue
                    val generation = transition.generationAt(slot)
                    // Keying on URL and generation builds a new layer when the slot is reused. Its
                    // callbacks then carry the generation the layer was made with.
                    key(url, generation) {
                        BackdropLayer(
                            context = context,
                            url = url,
                            size = decodeSize,
                            alpha = slotAlpha[slot].value,
                            zIndex = if (transition.front == slot) 1f else 2f,
                            onSuccess = { callbackUrl -> finishPending(slot, callbackUrl, generation) },
                            onError = { callbackUrl -> transition.fail(slot, callbackUrl, generation) },
                        )
                    }
                }
            }
        }

        // From top to bottom the background colour goes from 45% to 85% to fully opaque.
        val vertical = Brush.verticalGradient(
            colors = listOf(
                background.copy(alpha = 0.45f),
                background.copy(alpha = 0.85f),
                background,
            ),
        )
        // From left to right the background colour goes from 95% to 65% to transparent.
        val horizontal = Brush.horizontalGradient(
            colors = listOf(
                background.copy(alpha = 0.95f),
                background.copy(alpha = 0.65f),
                Color.Transparent,
            ),
        )
        Box(Modifier.fillMaxSize().background(vertical))
        Box(Modifier.fillMaxSize().background(horizontal))
    }
}

@Composable
private fun BackdropLayer(
    context: android.content.Context,
    url: String,
    size: Size,
    alpha: Float,
    zIndex: Float,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // The request is rebuilt only when the URL or decode size changes. Coil's crossfade is off
    // because the fade comes from the alpha parameter.
    val request = remember(url, size) {
        ImageRequest.Builder(context).data(url).size(size).crossfade(false).build()
    }
    AsyncImage(
        model = request,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        alignment = Alignment.TopCenter,
        modifier = Modifier.fillMaxSize().zIndex(zIndex),
        alpha = alpha,
        onSuccess = { onSuccess(url) },
        onError = { onError(url) },
    )
}
