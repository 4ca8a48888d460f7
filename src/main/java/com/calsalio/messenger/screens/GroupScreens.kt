package com.calsalio.messenger.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.calsalio.messenger.cyberBlue

/**
 * Shared composable slots for the group member menu; each value is a lambda passed as a text or
 * leading icon, so it is composed only where a caller invokes it.
 */
val menuIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.MoreVert,
        contentDescription = null,
        Modifier.size(18.dp),
        tint = cyberBlue
    )
}
/**
 * The label and its icon share the colour 0xFF59FF87, so a change to one should be made to the
 * other to keep the pair matched.
 */
val unbanText: @Composable () -> Unit = {
    Text(
        "РАЗБАНИТЬ",
        color = Color(0xFF59FF87),
        fontFamily = FontFamily.Monospace
    )
}
val unlockIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.LockOpen, null, tint = Color(0xFF59FF87))
}
val cancelText: @Composable () -> Unit = {
    Text("ОТМЕНА", color = Color.White, fontFamily = FontFamily.Monospace)
}
val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, null, tint = Color.White)
}
val makeAdminText: @Composable () -> Unit = {
    Text(
        "СДЕЛАТЬ АДМИНОМ",
        color = cyberBlue,
        fontFamily = FontFamily.Monospace
    )
}
val adminIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.AdminPanelSettings, null, tint = cyberBlue)
}
val makeModeratorText: @Composable () -> Unit = {
    Text(
        "СДЕЛАТЬ МОДЕРАТОРОМ",
        color = cyberBlue,
        fontFamily = FontFamily.Monospace
    )
}
val shieldIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Shield, null, tint = cyberBlue)
}
/**
 * The label and the person icon both use 0xFF18FFE4; keep them in step.
 */
val makeUserText: @Composable () -> Unit = {
    Text(
        "СДЕЛАТЬ ПОЛЬЗОВАТЕЛЕМ",
        color = Color(0xFF18FFE4),
        fontFamily = FontFamily.Monospace
    )
}
val personIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Person, null, tint = Color(0xFF18FFE4))
}
val banText: @Composable () -> Unit = {
    Text("ЗАБАНИТЬ", color = Color.Red, fontFamily = FontFamily.Monospace)
}
val blockIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Block, null, tint = Color.Red)
}
/**
 * Same text and colour as unbanText; both are kept, so an edit to one does not reach the other.
 */
val unbanLabel: @Composable () -> Unit = {
    Text(
        "РАЗБАНИТЬ",
        color = Color(0xFF59FF87),
        fontFamily = FontFamily.Monospace
    )
}
/**
 * Duplicate of unlockIcon with the same tint; changes must be made in both places.
 */
val unlockIconAlt: @Composable () -> Unit = {
    Icon(Icons.Filled.LockOpen, null, tint = Color(0xFF59FF87))
}
/**
 * Red marks destructive actions, matching banText and blockIcon.
 */
val removeFromGroupText: @Composable () -> Unit = {
    Text(
        "УДАЛИТЬ ИЗ ГРУППЫ",
        color = Color.Red,
        fontFamily = FontFamily.Monospace
    )
}
val personRemoveIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.PersonRemove, null, tint = Color.Red)
}
/**
 * Duplicates cancelText and closeIcon; edits to either pair have to be repeated here.
 */
val cancelLabel: @Composable () -> Unit = {
    Text("ОТМЕНА", color = Color.White, fontFamily = FontFamily.Monospace)
}
val closeIconAlt: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, null, tint = Color.White)
}
