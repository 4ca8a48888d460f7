package com.calsalio.messenger.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.SentimentSatisfiedAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberBorder
import data.MessageEntity

// Emoji buttons of the picker; a click inserts the emoji into the input.
@Composable
private fun FlowRowScope.EmojiButtons(
    emojis: List<String>,
    textValue: MutableState<TextFieldValue>,
    showEmojiPicker: MutableState<Boolean>
) {
    emojis.forEach { emoji ->
        Text(
            emoji,
            modifier = Modifier
                .clickable { insertEmoji(emoji, textValue, showEmojiPicker) }
                .padding(4.dp),
            fontSize = 22.sp
        )
    }
}

// Thin divider line along the top edge of the input panel.
private fun DrawScope.drawCyberLine() {
    drawLine(
        color = cyberBorder.copy(alpha = 0.2f),
        start = Offset(0f, 0f),
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx()
    )
}

@Composable
private fun AttachIcon(attachFullyBlocked: Boolean) {
    Icon(
        Icons.Default.AttachFile,
        "Прикрепить",
        tint = if (attachFullyBlocked) Color.Gray else cyberBlue
    )
}

@Composable
private fun SmileyIcon(showEmojiPicker: MutableState<Boolean>) {
    Icon(
        Icons.Default.SentimentSatisfiedAlt,
        "Смайлы",
        tint = if (isEmojiPickerOpen(showEmojiPicker)) Color.Yellow else cyberBlue
    )
}

private fun sendMessage(
    viewModel: MainViewModel,
    targetLogin: String,
    textValue: MutableState<TextFieldValue>,
    replyingTo: MutableState<MessageEntity?>
) {
    val currentText = textValueOf(textValue).text
    // Whitespace-only text sends nothing and leaves both the input and the reply target as they
    // were.
    if (currentText.isNotBlank()) {
        // Read the reply target before it is reset below, so the outgoing message still carries
        // it.
        val rt = replyingToOf(replyingTo)
        // Input and reply state are cleared before either send call is made.
        setTextValue(textValue, TextFieldValue(""))
        setReplyingTo(replyingTo, null)
        // A reply goes through the complex path with an empty attachment list; other text uses the
        // plain send.
        if (rt != null) viewModel.sendComplexMessage(targetLogin, currentText, emptyList(), rt)
        else viewModel.sendMessage(targetLogin, currentText)
    }
}

private fun onTextChanged(
    viewModel: MainViewModel,
    targetLogin: String,
    textValue: MutableState<TextFieldValue>,
    newValue: TextFieldValue
) {
    // Input longer than 2000 characters is ignored
    if (newValue.text.length <= 2000) {
        // An over-limit edit is dropped whole, so the previous text and selection stay.
        setTextValue(textValue, newValue)
        // A typing action goes out on every accepted edit that leaves text; an edit that empties
        // the field sends none.
        if (newValue.text.isNotEmpty()) {
            viewModel.sendTypingAction(targetLogin)
        }
    }
}

// Decoration of the input field: shows a hint while the text is empty.
@Composable
private fun MessagePlaceholder(textValue: MutableState<TextFieldValue>, inner: @Composable () -> Unit) {
    Box(
        modifier = Modifier.defaultMinSize(minHeight = 36.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        if (textValueOf(textValue).text.isEmpty()) {
            Text(
                "ВАШЕ СООБЩЕНИЕ... (Enter - отправить, Shift+Enter - новая строка)",
                color = Color.Gray,
                fontSize = 11.sp
            )
        }
        // The field is placed after the hint, so it draws on top of it in the same start-aligned
        // box.
        inner()
    }
}
