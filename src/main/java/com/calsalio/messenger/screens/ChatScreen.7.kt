package com.calsalio.messenger.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.cyberBlue
import data.MessageEntity
import utils.ReactionEmojis

// Reaction picker grid: tapping an emoji reacts to the message and closes the picker.
@Composable
private fun ReactionEmojiGrid(
    viewModel: MainViewModel,
    reactMsg: MessageEntity,
    showReactionPicker: MutableState<Boolean>,
    msgForAction: MutableState<MessageEntity?>
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("РЕАКЦИЯ", color = cyberBlue, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
        // Six emojis per row, with the remainder in the last row; for example, 14 emojis give rows
        // of 6, 6 and 2. remember keeps the chunking from rerunning on recomposition.
        val emojiRows = remember { ReactionEmojis.ALL.chunked(6) }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (row in emojiRows) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    for (emoji in row) {
                        // weight plus aspectRatio(1f) makes each cell a square, one sixth of the
                        // row minus the 4.dp gaps.
                        Box(
                            Modifier.weight(1f).aspectRatio(1f).clip(CutCornerShape(6.dp))
                                .background(Color(0xFF1E1E1E))
                                .clickable {
                                    // The reaction is sent first, then the picker flag and the
                                    // selected message are both cleared.
                                    viewModel.reactToMessage(reactMsg, emoji)
                                    showReactionPicker.value = false
                                    msgForAction.value = null
                                },
                            contentAlignment = Alignment.Center
                        ) { Text(emoji, fontSize = 22.sp) }
                    }
                    // Fill remaining cells in partial row with empty spacers
                    repeat(6 - row.size) {
                        // Each spacer takes the same weight as an emoji cell, so a short last row
                        // keeps its cells as wide as those in a full row instead of stretching
                        // them.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
