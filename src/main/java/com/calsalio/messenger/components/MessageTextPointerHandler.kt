package com.calsalio.messenger.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

//Handles pointer/drag input for MessageText: tracks click counts (single=caret,
//double=word, triple=paragraph/all), drives drag-selection, and a secondary click
//resolves the link under the cursor and opens the context menu at that position.
internal class MessageTextPointerHandler(
    private val linkAtCursorState: MutableState<String>,
    private val menuOffsetState: MutableState<IntOffset>,
    private val textPaddingStartPx: Int,
    private val textPaddingTopPx: Int,
    private val menuExpandedState: MutableState<Boolean>,
    private val selectionStartState: MutableState<Int>,
    private val selectionEndState: MutableState<Int>,
    private val selectionActiveState: MutableState<Boolean>,
    private val dragOriginState: MutableState<Offset>,
    private val dragThresholdPx: Float,
    private val textLayoutResultState: MutableState<TextLayoutResult?>,
    private val annotatedTextState: State<AnnotatedString>,
    private val textState: State<String>,
    private val onLinkClick: (String) -> Unit = {}
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            var lastPrimaryClickTimeMs = 0L
            var primaryClickCount = 0
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                // An event with no changes has no position to use, so it is skipped.
                val change = event.changes.firstOrNull() ?: continue
                when {
                    event.type == PointerEventType.Press && event.buttons.isSecondaryPressed -> {
                        linkAtCursorState.value = resolveLinkAt(
                            textLayoutResultState,
                            annotatedTextState,
                            change.position
                        )
                        // The menu is placed in the parent's coordinates, so the text padding is
                        // added to the pointer position, which is measured inside the text.
                        menuOffsetState.value = IntOffset(
                            x = textPaddingStartPx + change.position.x.roundToInt(),
                            y = textPaddingTopPx + change.position.y.roundToInt()
                        )
                        menuExpandedState.value = true
                        // Consuming every change keeps this right-click from also being handled as
                        // a press by other pointer handlers.
                        event.changes.forEach { it.consume() }
                    }
                    event.type == PointerEventType.Press && event.buttons.isPrimaryPressed -> {
                        val now = System.currentTimeMillis()
                        // Presses that land 400 ms or less after the previous primary press raise
                        // the count. A press at 1000 ms after one at 700 ms gives 300 ms and
                        // counts as the next click. A press 500 ms later restarts at 1.
                        primaryClickCount = if (now - lastPrimaryClickTimeMs <= 400L) {
                            primaryClickCount + 1
                        } else {
                            1
                        }
                        lastPrimaryClickTimeMs = now
                        when (primaryClickCount) {
                            1 -> {
                                val offset = offsetAt(
                                    textLayoutResultState,
                                    textState,
                                    change.position
                                )
                                selectionStartState.value = offset
                                selectionEndState.value = offset
                                // A plain click only places a caret. Selection stays inactive
                                // until a drag passes the threshold.
                                selectionActiveState.value = false
                                dragOriginState.value = change.position
                            }
                            2 -> {
                                applyWordSelection(
                                    textLayoutResultState,
                                    selectionStartState,
                                    selectionEndState,
                                    selectionActiveState,
                                    textState,
                                    change.position
                                )
                            }
                            else -> {
                                applyParagraphOrAllSelection(
                                    textLayoutResultState,
                                    textState,
                                    selectionStartState,
                                    selectionEndState,
                                    selectionActiveState,
                                    change.position
                                )
                                // Resetting the count makes a fourth quick click start again at 1,
                                // a plain click, rather than repeating the paragraph-or-all
                                // selection.
                                primaryClickCount = 0
                            }
                        }
                    }
                    // Moves are handled only while the primary button is held and a start offset
                    // is set. This rules out hover and any move after the range has been cleared.
                    event.type == PointerEventType.Move &&
                        event.buttons.isPrimaryPressed &&
                        selectionStartState.value >= 0 -> {
                        // Drag-extending applies only after a single click. Once a word or
                        // paragraph selection is made (the count is then 2, or 0 after a triple
                        // click), moving with the button held leaves that range as it is.
                        if (primaryClickCount == 1) {
                            selectionEndState.value = offsetAt(
                                textLayoutResultState,
                                textState,
                                change.position
                            )
                            val dragDistance = (change.position - dragOriginState.value).getDistance()
                            // Selection becomes active only after the pointer has moved at least
                            // dragThresholdPx from the press and the range is non-empty. A small
                            // jitter during a click therefore never starts a selection.
                            if (dragDistance >= dragThresholdPx &&
                                selectionStartState.value != selectionEndState.value
                            ) {
                                selectionActiveState.value = true
                            }
                        }
                    }
                    // A release with no active selection clears the range back to -1. The Move
                    // branch relies on that value to ignore moves until the next press sets a
                    // start offset. Such a release over a link is a click on it.
                    event.type == PointerEventType.Release &&
                        primaryClickCount <= 1 &&
                        !selectionActiveState.value -> {
                        resolveLinkAt(textLayoutResultState, annotatedTextState, change.position)
                            .takeIf { it.isNotEmpty() }?.let(onLinkClick)
                        selectionStartState.value = -1
                        selectionEndState.value = -1
                    }
                }
            }
        }
    }
}

/** Tag of the link and mention annotations of a message text; the item is the URL or "@login". */
internal const val LINK_TAG = "LINK"

/** The link or mention under the pointer, or "" when there is none. */
internal fun resolveLinkAt(
    textLayoutResultState: MutableState<TextLayoutResult?>,
    annotatedTextState: State<AnnotatedString>,
    position: Offset
): String {
    val layout = textLayoutResultState.value ?: return ""
    val offset = layout.getOffsetForPosition(position)
    return annotatedTextState.value.getStringAnnotations(LINK_TAG, offset, offset).firstOrNull()?.item ?: ""
}

/** Character offset under the pointer, within 0..text length; 0 before the text is laid out. */
internal fun offsetAt(
    textLayoutResultState: MutableState<TextLayoutResult?>,
    textState: State<String>,
    position: Offset
): Int {
    val layout = textLayoutResultState.value ?: return 0
    return layout.getOffsetForPosition(position).coerceIn(0, textState.value.length)
}

/** Selects the word under the pointer. */
internal fun applyWordSelection(
    textLayoutResultState: MutableState<TextLayoutResult?>,
    selectionStartState: MutableState<Int>,
    selectionEndState: MutableState<Int>,
    selectionActiveState: MutableState<Boolean>,
    textState: State<String>,
    position: Offset
) {
    val layout = textLayoutResultState.value ?: return
    val word = layout.getWordBoundary(offsetAt(textLayoutResultState, textState, position))
    selectionStartState.value = word.start
    selectionEndState.value = word.end
    selectionActiveState.value = word.end > word.start
}

/**
 * Selects the paragraph (line break to line break) under the pointer; when that paragraph is
 * already selected, the whole text.
 */
internal fun applyParagraphOrAllSelection(
    textLayoutResultState: MutableState<TextLayoutResult?>,
    textState: State<String>,
    selectionStartState: MutableState<Int>,
    selectionEndState: MutableState<Int>,
    selectionActiveState: MutableState<Boolean>,
    position: Offset
) {
    val text = textState.value
    val offset = offsetAt(textLayoutResultState, textState, position)
    var start = text.lastIndexOf('\n', (offset - 1).coerceAtLeast(0)).let { if (it < 0 || it >= offset) 0 else it + 1 }
    var end = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
    if (start == selectionStartState.value && end == selectionEndState.value && selectionActiveState.value) {
        start = 0
        end = text.length
    }
    selectionStartState.value = start
    selectionEndState.value = end
    selectionActiveState.value = end > start
}
