/*
 * Renders the profile screen of a desktop Compose app, where the user sees their avatar and login,
 * edits the nickname, switches the child mode and changes the password, with logout at the bottom.
 * Local Compose state records which sections and dialogs are open and what the password fields
 * hold. Actions go to MainViewModel, and the screen reads its flags and status back on each
 * recomposition. The dialogs are emitted after the scrollable column, and each one shows while its
 * flag is true. pickAndUploadAvatar opens a Swing file chooser, crops the picked image and uploads
 * it, reporting progress and the new file name through callbacks.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Password
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontFamily
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechHeader
import com.calsalio.messenger.TechTextField
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.PasswordInput
import com.calsalio.messenger.ConfirmLogoutDialog
import com.calsalio.messenger.SetupPrivateModeDialog
import com.calsalio.messenger.SecretPromptDialog
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberGrey
import com.calsalio.messenger.cyberBorder
import com.calsalio.messenger.components.AvatarBox
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import utils.processAvatarImage

@Composable
fun ProfileScreen(viewModel: MainViewModel, onBack: () -> Unit, onLogout: () -> Unit) {
    // Both initial values are read from the view model only once, since remember has no key; later
    // changes in the view model do not overwrite what the user is typing here.
    var nickname by remember { mutableStateOf(viewModel.getCurrentNickname()) }
    var myAvatar by remember { mutableStateOf(viewModel.getMyAvatarFilename()) }
    // While this is true the avatar has no click handler and the loading label is shown;
    // pickAndUploadAvatar sets it and clears it through its callback.
    var isUploadingAvatar by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showSetPrivate by remember { mutableStateOf(false) }
    var showDisablePrivate by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    var newPassword by remember { mutableStateOf("") }
    var newPasswordConfirm by remember { mutableStateOf("") }
    var newPasswordError by remember { mutableStateOf<String?>(null) }
    var newPasswordVisible by remember { mutableStateOf(false) }
    var newPasswordConfirmVisible by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()

    Column(modifier = Modifier.fillMaxSize()) {
        TechHeader(title = "ПРОФИЛЬ", onBack = onBack)

        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(scrollState)
            ) {
                // The content is capped at 450dp wide and centred, so on a wide window it stays a
                // narrow column inside the full-width scroll area.
                Column(
                    modifier = Modifier.padding(24.dp).widthIn(max = 450.dp).fillMaxWidth().align(Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // An empty stored file name becomes null, so AvatarBox gets null rather than
                    // an empty string when no avatar is set.
                    val avatarPath = myAvatar.ifEmpty { null }
                    // No click handler while an upload is in progress
                    val onAvatarClick = if (!isUploadingAvatar) remember(viewModel) {
                        { pickAndUploadAvatar(viewModel, { v -> isUploadingAvatar = v }, { v -> myAvatar = v }) }
                    } else null

                    AvatarBox(
                        avatarFilename = avatarPath,
                        name = nickname,
                        size = 80.dp,
                        showProfileCircle = true,
                        onClick = onAvatarClick,
                        cornerRadius = 16.dp
                    )
                    if (isUploadingAvatar) {
                        Text("ЗАГРУЗКА...", fontSize = 12.sp, color = cyberBlue, fontFamily = FontFamily.Monospace, modifier = Modifier.align(Alignment.CenterHorizontally))
                    }

                    // The login is read straight from the global state and shown with an @ prefix;
                    // it is display-only, unlike the nickname below.
                    Text("@${network.GlobalState.myLogin}", fontSize = 13.sp, color = cyberGrey, fontFamily = FontFamily.Monospace, modifier = Modifier.align(Alignment.CenterHorizontally))
                    Spacer(modifier = Modifier.height(8.dp))

                    // Edits change only the local nickname; nothing reaches the view model until
                    // the save button is pressed.
                    TechTextField(value = nickname, onValueChange = { nickname = it }, label = "Имя (Nickname)")
                    // The remembered lambda reads nickname through its state delegate when
                    // clicked, so it always saves the current text, trimmed: input "  Neo  " is
                    // sent as "Neo", and whitespace-only input sends nothing.
                    TechButton(
                        text = "СОХРАНИТЬ ИМЯ",
                        onClick = remember(viewModel) {
                            { val cleanName = nickname.trim(); if (cleanName.isNotEmpty()) viewModel.updateProfile(cleanName) }
                        },
                        icon = Icons.Default.Check,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = nickname.trim().isNotEmpty()
                    )

                    Spacer(modifier = Modifier.height(8.dp))
                    // A thin divider separates the name section from the mode and password
                    // actions; the one lower down is tinted red to set off logout.
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(cyberBorder.copy(alpha=0.3f)))
                    Spacer(modifier = Modifier.height(8.dp))

                    // Read on every recomposition. The click lambda is keyed on it, so it always
                    // takes the branch that matches the label; turning the mode off asks for its PIN.
                    val isPrivateActive = viewModel.isPrivateModeEnabled
                    TechButton(
                        text = if (isPrivateActive) "ОТКЛЮЧИТЬ ДЕТСКИЙ РЕЖИМ" else "ВКЛЮЧИТЬ ДЕТСКИЙ РЕЖИМ",
                        onClick = remember(isPrivateActive, viewModel) {
                            { if (isPrivateActive) showDisablePrivate = true else { showSetPrivate = true } }
                        },
                        icon = if (isPrivateActive) Icons.Default.LockOpen else Icons.Default.Lock,
                        modifier = Modifier.fillMaxWidth(),
                        color = if (isPrivateActive) Color.Red else cyberBlue
                    )

                    // Смена пароля
                    TechButton(
                        text = "ИЗМЕНИТЬ ПАРОЛЬ",
                        onClick = remember {
                            { showChangePassword = !showChangePassword }
                        },
                        icon = Icons.Default.Password,
                        modifier = Modifier.fillMaxWidth(),
                        color = cyberGrey
                    )
                    // The password form shows only while the toggle above is on; pressing that
                    // button again hides it, but any typed text and error stay in state.
                    if (showChangePassword) {
                        PasswordInput(
                            value = newPassword,
                            onValueChange = { newPassword = it },
                            label = "НОВЫЙ ПАРОЛЬ",
                            visible = newPasswordVisible,
                            onVisibleChange = remember { { newPasswordVisible = !newPasswordVisible } }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        PasswordInput(
                            value = newPasswordConfirm,
                            onValueChange = { newPasswordConfirm = it },
                            label = "ПОВТОРИТЕ ПАРОЛЬ",
                            visible = newPasswordConfirmVisible,
                            onVisibleChange = remember { { newPasswordConfirmVisible = !newPasswordConfirmVisible } }
                        )
                        // A null error shows nothing; the apply handler sets this after a failed
                        // check and clears it at the start of every attempt.
                        newPasswordError?.let {
                            Text(it, color = Color.Red, fontSize = 12.sp)
                        }
                        // The status string comes from the view model and is shown as is, with
                        // only its colour chosen here: SUCCESS or PASSWORD_CHANGED in green,
                        // LOADING in blue, any other text in red.
                        val status = viewModel.passwordChangeStatus
                        if (status != null) {
                            val statusColor = when (status) {
                                "SUCCESS", "PASSWORD_CHANGED" -> Color(0xFF00FF00)
                                "LOADING" -> cyberBlue
                                else -> Color.Red
                            }
                            Text(status, color = statusColor, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                        }
                        TechButton(
                            text = "ПРИМЕНИТЬ",
                            onClick = remember(viewModel) {
                                {
                                    // The old error is cleared first, so a message from an earlier
                                    // attempt never stays beside a new result.
                                    newPasswordError = null
                                    // The checks run in order: "abc12" (5 chars) gets the
                                    // minimum-length error, while "abcdef" against "abcdeg" passes
                                    // length and gets the mismatch error. The button is also
                                    // enabled only from six characters.
                                    if (newPassword.length < 6) {
                                        newPasswordError = "ПАРОЛЬ МИНИМУМ 6 СИМВОЛОВ"
                                    } else if (newPassword != newPasswordConfirm) {
                                        newPasswordError = "ПАРОЛИ НЕ СОВПАДАЮТ"
                                    } else {
                                        // Only after both checks pass is the password sent; the
                                        // fields are then emptied and the form hidden, and the
                                        // outcome arrives later through passwordChangeStatus.
                                        viewModel.changePassword(newPassword)
                                        newPassword = ""; newPasswordConfirm = ""; showChangePassword = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = newPassword.length >= 6
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.Red.copy(alpha=0.3f)))
                    Spacer(modifier = Modifier.height(8.dp))

                    TechButton(text = "ВЫЙТИ ИЗ АККАУНТА", onClick = remember { { showLogout = true } }, icon = Icons.AutoMirrored.Filled.ExitToApp, modifier = Modifier.fillMaxWidth(), color = Color.Red)
                }
            }

            // The scrollbar shares scrollState with the scrolling column and sits on top of it at
            // the right edge of the Box, so dragging it moves the same content.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scrollState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(end = 2.dp),
                style = defaultScrollbarStyle().copy(
                    shape = RoundedCornerShape(4.dp),
                    unhoverColor = cyberBlue.copy(alpha = 0.3f),
                    hoverColor = cyberBlue
                )
            )
        }
    }

    // Confirming calls viewModel.logout() before onLogout(), so the session ends before the caller
    // moves away; password checking inside the dialog goes through viewModel.verifyPassword.
    if (showLogout) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            ConfirmLogoutDialog(
                onDismiss = remember { { showLogout = false } },
                onConfirm = remember(viewModel, onLogout) { { viewModel.logout(); onLogout() } },
                verifyPassword = remember(viewModel) { { pwd: String -> viewModel.verifyPassword(pwd) } }
            )
        }
    }

    // Turning the mode on stores the PIN chosen in the dialog with setPrivateMode(true, pin) and
    // then closes the dialog; dismissing closes it without changes.
    if (showSetPrivate) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            SetupPrivateModeDialog(
                onDismiss = remember { { showSetPrivate = false } },
                onConfirm = remember(viewModel) { { pin: String -> viewModel.setPrivateMode(true, pin); showSetPrivate = false } }
            )
        }
    }

    if (showDisablePrivate) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The handler returns null after a correct PIN, which has already turned the mode off
            // and closed the dialog; a wrong PIN returns the error text and leaves the flag set,
            // so the prompt stays open for another try.
            SecretPromptDialog("ДЕТСКИЙ РЕЖИМ", "Введите PIN, чтобы отключить режим.", "PIN", "ОТКЛЮЧИТЬ", true, { showDisablePrivate = false }) { pin ->
                if (viewModel.verifyPrivatePin(pin)) { viewModel.setPrivateMode(false); showDisablePrivate = false; null } else "НЕВЕРНЫЙ PIN"
            }
        }
    }
}

/**
 * groupId selects the target: null uploads the user's own avatar, and a value uploads that group's
 * avatar.
 */
internal fun pickAndUploadAvatar(
    viewModel: MainViewModel,
    onUploadingChange: (Boolean) -> Unit,
    onAvatarChange: (String) -> Unit,
    groupId: String? = null
) {
    val chooser = javax.swing.JFileChooser()
    chooser.fileFilter = FileNameExtensionFilter("Images", "jpg", "jpeg", "png", "webp", "gif")
    chooser.dialogTitle = "Выбрать аватар"
    // showOpenDialog blocks the calling thread until the chooser closes; cancelling returns here
    // before any state changes.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return
    val selectedFile = chooser.selectedFile ?: return
    // The owner passed to cropping is the group id if given, else the login, else "me" when the
    // login is empty: group "g1" gives "g1", and no group with login "x" gives "x".
    val avatarOwner = groupId ?: network.GlobalState.myLogin.ifEmpty { "me" }
    // If cropping yields null the function returns before the uploading flag is set, so the screen
    // never stays in the loading state after a failed crop.
    val croppedFile = processAvatarImage(selectedFile, avatarOwner) ?: return

    // The flag is raised just before the upload starts, after every early return, so the loading
    // label appears only for a real upload.
    onUploadingChange(true)
    // Only the file name is passed and stored, not the full path. The callback clears the flag
    // whether the upload fails or succeeds, but the shown avatar changes only on success.
    // A group's avatar goes through uploadGroupAvatar and is saved with the group's settings.
    val onDone = { success: Boolean ->
        if (success) onAvatarChange(croppedFile.name)
        onUploadingChange(false)
    }
    if (groupId != null) viewModel.uploadGroupAvatar(groupId, croppedFile, onDone) else viewModel.updateAvatar(croppedFile.name, onDone)
}
