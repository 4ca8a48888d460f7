/*
 * Two Compose screens handle sign-in and sign-up against MainViewModel. Each keeps its form fields
 * in remembered state and checks them locally in a fixed order when the main button is pressed.
 * Only when every check passes does it call the view model, through connectAndLogin or register.
 * Both screens read viewModel.connectionStatus to lock the form while a connection is busy, and
 * they show the view model's own error text next to local messages. The regDisabled flag hides the
 * login screen's register button and makes the registration screen go straight back through
 * onBackToLogin.
 */
package com.calsalio.messenger.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberGrey
import com.calsalio.messenger.cyberText
import com.calsalio.messenger.openForceUpdateSite
import com.calsalio.messenger.PasswordInput
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.TechHeader
import com.calsalio.messenger.TechTextField
import com.calsalio.messenger.UpdateWidget
import com.calsalio.messenger.RegDisabled as regDisabled
import java.util.Locale
import network.NetworkClient
import utils.BirthYearValidation

/**
 * Opened by the URL link span at the end of the registration terms label.
 */
private const val TERMS_OF_USE_URL = "https://app-legal.example/terms.html"

/**
 * Renders the sign-in form; the outcome of an attempt shows up through view model state
 * (connectionStatus and loginError), which this screen reads on each recomposition.
 */
@Composable
fun LoginScreen(
    viewModel: MainViewModel,
    onRegisterClick: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    // Form state survives recomposition but is lost when the screen leaves composition; pass is
    // also cleared after each attempt that passes local checks.
    var login by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }

    // Whole-string match of ASCII letters and digits only; an empty login never reaches it because
    // the length check runs first.
    val loginRegex = remember { Regex("^[a-zA-Z0-9]+$") }
    // Both "Connecting" and "Connected" count as busy, so inputs and buttons stay disabled and the
    // spinner replaces any error for either status; any other status value re-enables the form.
    val isConnecting = viewModel.connectionStatus == "Connected" || viewModel.connectionStatus == "Connecting"

    // Логика проверки ввода
    val onLoginAttempt: () -> Unit = {
        viewModel.loginError = null

        // Проверка Логина
        (when {
            // Checks run top to bottom and the first failure wins: "ab" fails on length, "abc!"
            // passes length but fails the regex, and "abc" with a five-character password fails
            // only the password rule.
            login.length < 3 -> "LOGIN МИНИМУМ 3 СИМВОЛА"
            !login.matches(loginRegex) -> "LOGIN: ТОЛЬКО ЛАТИНИЦА И ЦИФРЫ"

            // Проверка Пароля (Локальная проверка)
            pass.length < 6 -> "ПАРОЛЬ МИНИМУМ 6 СИМВОЛОВ"

            else -> null
        }).also { localError ->
            if (localError != null) {
                // loginError was cleared at the start of the lambda, so only this new local
                // message is shown and no earlier server error stays beside it.
                viewModel.loginError = localError
            } else {
                // Если всё ок, отправляем запрос на сервер
                login = login.lowercase(Locale.ROOT).trim()
                // The login is lower-cased with Locale.ROOT so the result does not depend on the
                // device language, and it is written back to state first so the field shows
                // exactly what was sent.
                viewModel.connectAndLogin(login, pass.trim() )
                // The password is cleared right after it is handed to the view model, so the field
                // is empty when the attempt starts.
                pass = ""
            }
        }
    }

    // Эффект пульсации для логотипа
    val infiniteTransition = rememberInfiniteTransition(label = "glow")
    // Alpha goes from 0.7 to 1 over 2000 ms and back; the letter uses it directly and the ring
    // uses 0.3 of it, so the ring's alpha ranges from 0.21 to 0.3.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.7f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2000), RepeatMode.Reverse),
        label = "alpha"
    )

    // Centres a column capped at 420 dp wide, so the form does not stretch across wide screens.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp).padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // --- ЛОГОТИП F ---
            Box(
                modifier = Modifier.size(120.dp).drawBehind {
                    // The radius is half the smaller side of the 120 dp box, so the ring is 60 dp
                    // in radius with a 2 px stroke.
                    drawCircle(color = cyberBlue.copy(alpha = glowAlpha * 0.3f), radius = size.minDimension / 2, style = Stroke(width = 2f))
                },
                contentAlignment = Alignment.Center
            ) {
                Text("F", style = TextStyle(color = cyberBlue.copy(alpha = glowAlpha), fontSize = 72.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace))
            }

            Spacer(Modifier.height(8.dp))
            Text("FURY MESSENGER", style = TextStyle(color = cyberBlue, fontSize = 14.sp, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp))
            Text("SECURE MESSENGER SYSTEM", style = TextStyle(color = cyberBlue.copy(alpha = 0.5f), fontSize = 10.sp, letterSpacing = 2.sp))

            Spacer(Modifier.height(40.dp))

            // Блок обновления
            if (NetworkClient.forceUpdateAvailable && !NetworkClient.versionDeprecated) {
                // The update prompt appears only when NetworkClient reports an available update
                // and the version is not marked deprecated; the platform URI handler is passed to
                // openForceUpdateSite.
                val uriHandler = LocalUriHandler.current
                val onUpdate = { openForceUpdateSite(uriHandler) }

                UpdateWidget(
                    onUpdateClick = onUpdate
                )
                Spacer(Modifier.height(16.dp))
            }

            // Поля ввода
            TechTextField(
                value = login,
                onValueChange = { v -> login = v.trim() },
                label = "Логин",
                enabled = !isConnecting
            )
            Spacer(Modifier.height(16.dp))

            // Both fields trim on every change, so spaces cannot be kept at either end, and the
            // later trim calls in onLoginAttempt change nothing for text typed here.
            PasswordInput(
                value = pass,
                onValueChange = { v -> pass = v.trim() },
                label = "Пароль",
                visible = passwordVisible,
                onVisibleChange = { passwordVisible = !passwordVisible },
                enabled = !isConnecting
            )

            Spacer(Modifier.height(16.dp))

            // Ошибки или СТАТУС ЗАГРУЗКИ
            if (isConnecting) {
                // While busy, this row is shown instead of loginError, so an error set during a
                // connection appears only once the status leaves the two busy values.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = cyberBlue,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "СОЕДИНЕНИЕ...",
                        color = cyberBlue,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            } else if (viewModel.loginError != null) {
                Text(
                    text = viewModel.loginError!!,
                    color = Color.Red,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            Spacer(Modifier.height(24.dp))

            // Кнопки
            TechButton(
                text = "ВОЙТИ",
                onClick = onLoginAttempt, // Используем нашу функцию с валидацией
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.AutoMirrored.Filled.Login,
                enabled = !isConnecting
            )
            // The register button is left out entirely when regDisabled is set, which matches
            // RegisterScreen returning at once in that case.
            if (!regDisabled) {
                Spacer(Modifier.height(12.dp))
                TechButton(
                    text = "СОЗДАТЬ УЧЕТКУ",
                    onClick = onRegisterClick,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Default.PersonAdd,
                    color = cyberGrey,
                    enabled = !isConnecting
                )
            }
        }
    }
}

/**
 * Renders the sign-up form; validation failures go into localError and server failures come from
 * viewModel.registerError, and both can be on screen at the same time.
 */
@Composable
fun RegisterScreen(
    viewModel: MainViewModel,
    onBackToLogin: () -> Unit
) {
    var login by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    /** YYYY (4 цифры), по умолчанию пусто. */
    var birthYear by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordRepeat by remember { mutableStateOf("") }
    // acceptedTerms is toggled by the checkbox box and by the label's leading phrase, and it gates
    // the submit button.
    var acceptedTerms by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
    var passwordVisible by remember { mutableStateOf(false) }
    var passwordRepeatVisible by remember { mutableStateOf(false) }

    val loginRegex = remember { Regex("^[a-zA-Z0-9]+$") }
    // Uses the same two busy statuses as LoginScreen, which disables the submit button and shows
    // the spinner below it.
    val isProcessing = viewModel.connectionStatus == "Connecting" || viewModel.connectionStatus == "Connected"
    val serverError = viewModel.registerError

    // The label is rebuilt on every recomposition; from and to mark where the link phrase starts
    // and ends, so the two link ranges split the text exactly at that point.
    val termsLabel = buildAnnotatedString {
        append("Согласен и ознакомлен с ")
        val from = length
        append("правилами использования")
        val to = length
        // The base style covers the whole string, and each link's style then overrides colour,
        // weight and decoration on its own range.
        addStyle(
            SpanStyle(color = cyberText, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
            start = 0,
            end = length
        )
        // Tapping the leading phrase toggles acceptance, just like the checkbox does, instead of
        // opening a page.
        addLink(
            clickable = LinkAnnotation.Clickable(
                tag = "toggle_terms",
                styles = TextLinkStyles(SpanStyle(color = cyberText)),
                linkInteractionListener = { acceptedTerms = !acceptedTerms }
            ),
            start = 0,
            end = from
        )
        // Only the trailing phrase opens the terms page, drawn bold, blue and underlined to set it
        // apart from the toggle text.
        addLink(
            url = LinkAnnotation.Url(
                url = TERMS_OF_USE_URL,
                styles = TextLinkStyles(
                    SpanStyle(
                        color = cyberBlue,
                        fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.Underline
                    )
                )
            ),
            start = from,
            end = to
        )
    }

    // The early return comes after every remember call, so the state slots are allocated the same
    // way on each pass. LaunchedEffect(Unit) fires onBackToLogin once while this screen stays in
    // composition.
    if (regDisabled) {
        // The effect block is built from onBackToLogin by registerBackAction; with Unit as its key
        // it does not restart if a different onBackToLogin is passed later.
        LaunchedEffect(Unit, block = registerBackAction(onBackToLogin))
        return
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The column scrolls because five inputs, the terms row and the error lines can be taller
        // than the screen.
        val scrollState = rememberScrollState()

        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .verticalScroll(scrollState)
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(20.dp))
            // The header's back action calls onBackToLogin directly and does not touch any form
            // state.
            TechHeader(title = "НОВЫЙ АККАУНТ", onBack = onBackToLogin)

            Spacer(Modifier.height(28.dp))

            // LOGIN:
            TechTextField(
                value = login,
                onValueChange = { if (it.length <= 20) login = it.trim() },
                label = "Ваш Login (латиница и цифры)"
            )

            // The nickname is capped at 50 characters and, unlike the other text fields, is not
            // trimmed. The login field above rejects any edit longer than 20 characters before
            // trimming, so pasting 21 characters keeps the old value.
            Spacer(Modifier.height(16.dp))
            TechTextField(
                value = nickname,
                onValueChange = { if (it.length <= 50) nickname = it },
                label = "Видимое имя (Nickname)"
            )

            Spacer(Modifier.height(16.dp))
            // Non-digits are dropped and only the first four digits are kept, so "19a85x" becomes
            // "1985" and "20201" becomes "2020".
            TechTextField(
                value = birthYear,
                onValueChange = { raw -> birthYear = raw.filter { it.isDigit() }.take(4) },
                label = "Год рождения (${BirthYearValidation.HINT})"
            )

            Spacer(Modifier.height(16.dp))
            PasswordInput(
                value = password,
                onValueChange = { v -> password = v.trim() },
                label = "НОВЫЙ ПАРОЛЬ",
                visible = passwordVisible,
                onVisibleChange = { passwordVisible = !passwordVisible }
            )

            Spacer(Modifier.height(16.dp))
            // The repeat field is trimmed the same way as the password, so the equality check at
            // submit compares trimmed values.
            PasswordInput(
                value = passwordRepeat,
                onValueChange = { v -> passwordRepeat = v.trim() },
                label = "ПОВТОРИТЕ ПАРОЛЬ",
                visible = passwordRepeatVisible,
                onVisibleChange = { passwordRepeatVisible = !passwordRepeatVisible }
            )

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A hand-drawn checkbox with a cut-corner border; when accepted it fills at 0.3
                // alpha and shows a check mark.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .border(1.dp, cyberBlue, CutCornerShape(4.dp))
                        .background(if (acceptedTerms) cyberBlue.copy(alpha = 0.3f) else Color.Transparent, CutCornerShape(4.dp))
                        .clickable { acceptedTerms = !acceptedTerms },
                    contentAlignment = Alignment.Center
                ) {
                    if (acceptedTerms) Icon(Icons.Default.Check, null, Modifier.size(14.dp), cyberBlue)
                }
                Spacer(Modifier.width(12.dp))
                Text(text = termsLabel, modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(16.dp))

            // Ошибки
            if (localError != null) {
                // A local error and a server error are shown as separate lines, so both can appear
                // after a failed server attempt is followed by a failed local check.
                Text(localError!!, color = Color.Red, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            if (serverError != null) {
                Text(serverError, color = Color.Red, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }

            Spacer(Modifier.height(24.dp))

            // The label switches while busy; the button is enabled only when not busy and the
            // terms are accepted.
            TechButton(
                text = if (isProcessing) "СОЕДИНЕНИЕ..." else "ЗАРЕГИСТРИРОВАТЬСЯ",
                onClick = {
                    localError = null

                    // ПРОВЕРКА ЛОГИНА
                    val parsedYear = BirthYearValidation.parseValidYear(birthYear)
                    val error = when {
                        // Rules run in order and only the first failure is reported: a
                        // two-character login hides every later problem, and a password mismatch
                        // is reported only after the length rule passes.
                        login.length < 3 -> "Login слишком короткий"
                        !login.matches(loginRegex) -> "Login: только латиница (a-z) и цифры"
                        nickname.isEmpty() -> "NICKNAME Обязателен"
                        // A null from parseValidYear counts as invalid and shows
                        // BirthYearValidation.ERROR_TEXT; the parsed value is reused in the
                        // register call.
                        parsedYear == null -> BirthYearValidation.ERROR_TEXT
                        password.length < 6 -> "ПАРОЛЬ минимум 6 символов"
                        password != passwordRepeat -> "НЕСОВПАДЕНИЕ ПАРОЛЕЙ"
                        !acceptedTerms -> "Необходимо принять правила использования"
                        else -> null
                    }

                    if (error != null) {
                        // The else branch of the when is reached only with a non-null parsedYear,
                        // so the -1 fallback in the register call is there only to satisfy the Int
                        // type.
                        localError = error
                    } else {
                        // ВЫЗЫВАЕМ РЕГИСТРАЦИЮ
                        viewModel.register(
                            login = login,
                            pass = password,
                            nickname = nickname,
                            birthYear = parsedYear ?: -1
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isProcessing && acceptedTerms
            )

            // While busy, a spinner appears under the button in addition to the changed button
            // label.
            if (isProcessing) {
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = cyberBlue)
            }

            // The bottom gap leaves room below the button when the column is scrolled to its end.
            Spacer(Modifier.height(60.dp))
        }
    }
}
