/*
 * Starts the desktop messenger and runs its single undecorated Compose window. main migrates
 * preferences first, exits if another copy already holds the loopback port, shows a Swing splash,
 * sets the hardware id and directories, and then enters the Compose application. The window's
 * geometry is restored from Prefs when its title strip lands on a screen. On every close path,
 * persistWindowNow saves the last floating bounds and the current maximized flag. A mutable
 * MainViewModel drives navigation between login, register and home, and the PIN, access-denied and
 * update overlays are drawn over the NavHost.
 */
package com.calsalio.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.calsalio.messenger.components.UpdateScreen
import com.calsalio.messenger.resources.Res
import com.calsalio.messenger.resources.fury
import com.calsalio.messenger.screens.HomeScreen
import com.calsalio.messenger.screens.LoginScreen
import com.calsalio.messenger.screens.RegisterScreen
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Dimension
import java.net.InetAddress
import java.net.ServerSocket
import javax.swing.SwingUtilities
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import network.FfmpegLog
import network.GlobalState
import network.Log
import network.NetworkClient
import network.getHwId
import org.jetbrains.compose.resources.painterResource
import utils.Prefs
import utils.initDirs
import utils.migratePrefsFromFile

/**
 * Kept in a top-level field so the bound ServerSocket stays referenced while the process runs; the
 * bound port is what marks an instance as running.
 */
private var socketHolder: ServerSocket? = null

/**
 * While true, the register link on the login screen does nothing; it is a public var, so other
 * code can reassign it.
 */
var RegDisabled = true

/**
 * Limits in dp; saved sizes are clamped into [minimum, MaxWindowDp], e.g. a saved width of 500
 * becomes 720 and a missing one becomes 1200.
 */
private const val MinWindowWidthDp   = 720
private const val MinWindowHeightDp  = 520
private const val DefaultWindowWidthDp  = 1200
private const val DefaultWindowHeightDp = 760
private const val MaxWindowDp           = 10000

/**
 * Dp forms of the minimums, read by the SideEffect that sets the AWT minimumSize.
 */
private val MinWindowWidth  = MinWindowWidthDp.dp
private val MinWindowHeight = MinWindowHeightDp.dp

fun main(args: Array<String>) {
    // Runs before anything else so that later Prefs reads, including loadWindowGeometry, see
    // migrated values.
    migratePrefsFromFile()

    // Logging and the uncaught-exception handler are enabled only when --log is passed.
    if ("--log" in args) {
        Log.setEnabled(true)
        Log.installUncaughtHandler()
        Log.d("Main", "start ver=${GlobalState.AppVer} java=${System.getProperty("java.version")} os=${System.getProperty("os.name")} log=${Log.path()}")
    }

    // A second launch fails to bind this loopback port and quits with status 0 before any UI or
    // splash appears.
    val SINGLE_INSTANCE_PORT = 25889
    if (!isSingleInstance(SINGLE_INSTANCE_PORT)) {
        Log.w("Main", "already running, exit")
        exitProcess(0)
    }

    // Missing FFmpeg natives are only logged; startup continues without them.
    runCatching { FfmpegLog.installQuiet() }
        .onFailure { Log.e("Main", "FFmpeg natives unavailable: ${it.message}", it) }

    val splash = CyberSplashScreen()
    // The splash is shown on the Swing event thread; splashEffect is launched once the Compose
    // window has composed.
    SwingUtilities.invokeLater { splash.show() }

    // hwId is set before application starts, so the MainViewModel created inside it can already
    // read GlobalState.hwId.
    GlobalState.hwId = getHwId()
    Log.d("Main", "hwid=${GlobalState.hwId}")

    initDirs()

    application {
        // Held in mutable state so that replacing the view model (logout, viewModelEffect)
        // recomposes every reader and restarts effects keyed on it.
        var viewModel by remember { mutableStateOf(MainViewModel()) }

        val savedWindow = remember { Prefs.loadWindowGeometry() }
        // LastFloatingWindow is seeded with the saved geometry, so persistWindowNow has bounds to
        // save even if the window never becomes floating this session.
        val lastFloating = remember { LastFloatingWindow(savedWindow) }

        val initialPlacement = if (savedWindow?.maximized == true) {
            WindowPlacement.Maximized
        } else {
            WindowPlacement.Floating
        }

        // The saved position is used only when its title strip intersects a screen; otherwise the
        // window is centred, though the saved width and height are still applied.
        val restoreOnScreen = savedWindow != null && windowTitleOnScreen(savedWindow)
        val windowState = rememberWindowState(
            placement = initialPlacement,
            isMinimized = false,
            position = if (restoreOnScreen) {
                WindowPosition(savedWindow!!.x.dp, savedWindow.y.dp)
            } else {
                WindowPosition(Alignment.Center)
            },
            width  = (savedWindow?.width ?: DefaultWindowWidthDp).coerceIn(MinWindowWidthDp, MaxWindowDp).dp,
            height = (savedWindow?.height ?: DefaultWindowHeightDp).coerceIn(MinWindowHeightDp, MaxWindowDp).dp,
        )

        val icon = painterResource(Res.drawable.fury)
        // Uses the same order as the title-bar close: geometry is saved before cleanup and exit,
        // while windowState still reflects the live window.
        Window(
            onCloseRequest = {
                persistWindowNow(windowState, lastFloating)
                viewModel.onCleanup()
                exitApplication()
            },
            state = windowState,
            title = "Fury Messenger",
            icon = icon,
            undecorated = true,
            transparent = false
        ) {
            // Keep the AWT window at least as large as the minimum layout size
            SideEffect {
                // AWT sizes are already in dp: the display scale is applied beneath them.
                val minSize = Dimension(MinWindowWidth.value.toInt(), MinWindowHeight.value.toInt())
                window.minimumSize = minSize
                // Setting minimumSize alone does not grow a window that is already smaller, so it
                // is enlarged here.
                if (window.width < minSize.width || window.height < minSize.height) {
                    window.setSize(
                        max(window.width, minSize.width),
                        max(window.height, minSize.height)
                    )
                }
            }

            // Keyed on Unit, so it runs once for the window's lifetime.
            LaunchedEffect(Unit) {
                splashEffect(splash)
            }

            LaunchedEffect(windowState) {
                windowEffect(windowState, lastFloating)
            }

            // Reading the flag here makes the effect below restart each time it changes; the
            // lambdas let viewModelEffect read the current view model and install a new one.
            val replaceViewModelRequested = viewModel.replaceViewModelRequested
            LaunchedEffect(replaceViewModelRequested) {
                viewModelEffect({ viewModel }, { viewModel = it })
            }

            MaterialTheme(colorScheme = cyberColorScheme) {
                TechBackground {
                    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
                        // The custom bar offers only minimize and close; there is no maximize
                        // control.
                        CyberWindowTitleBar(
                            onClose = {
                                persistWindowNow(windowState, lastFloating)
                                viewModel.onCleanup()
                                exitApplication()
                            },
                            onMinimize = { windowState.isMinimized = true },
                            title = "FURY MESSENGER DESKTOP"
                        )

                        Box(modifier = Modifier.weight(1f)) {
                            val navController = rememberNavController()

                            // Chosen from hasAuth at composition, so a stored session opens
                            // straight on HOME.
                            val startDestination = if (viewModel.hasAuth()) Routes.HOME else Routes.LOGIN

                            val isLoggedIn = viewModel.isLoggedIn

                            // Restarts when the view model is replaced or isLoggedIn changes.
                            LaunchedEffect(viewModel, isLoggedIn) {
                                startDestinationEffect(navController, viewModel)
                            }

                            NavHost(navController = navController, startDestination = startDestination) {
                                composable(Routes.LOGIN) {
                                    LoginScreen(
                                        viewModel = viewModel,
                                        onRegisterClick = {if (!RegDisabled){navController.navigate(Routes.REGISTER)} },
                                        onLoginSuccess = { navController.navigate(Routes.HOME) { popUpTo(0) { inclusive = true } } }
                                    )
                                }
                                composable(Routes.REGISTER) {
                                    RegisterScreen(
                                        viewModel = viewModel,
                                        onBackToLogin = { navController.popBackStack() }
                                    )
                                }
                                composable(Routes.HOME) {
                                    // On logout, the old view model is cleaned up before a fresh
                                    // one replaces it, and the back stack is cleared as on login.
                                    HomeScreen(
                                        viewModel = viewModel,
                                        onLogout = {
                                            viewModel.onCleanup()
                                            viewModel = MainViewModel()
                                            navController.navigate(Routes.LOGIN) { popUpTo(0) { inclusive = true } }
                                        }
                                    )
                                }
                            }

                            // Drawn after NavHost inside the same Box, so it stacks on top of the
                            // current screen.
                            if (viewModel.pendingPrivateSearchTarget != null) {
                                Box(modifier = Modifier.fillMaxSize()) {
                                    VerifyPinDialog(
                                        onDismiss = { viewModel.pendingPrivateSearchTarget = null },
                                        onVerified = {
                                            val target = viewModel.pendingPrivateSearchTarget!!
                                            viewModel.pendingPrivateSearchTarget = null
                                            viewModel.openChatOrSearch(target, true)
                                        }, viewModel = viewModel
                                    )
                                }
                            }

                            // Shown while accessDeniedMessage is non-null; both the dismiss
                            // request and the button clear it.
                            viewModel.accessDeniedMessage?.let { deniedMsg ->
                                Box(modifier = Modifier.fillMaxSize()) {
                                    CyberDialogContainer(onDismissRequest = { viewModel.accessDeniedMessage = null }) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            Text("ОГРАНИЧЕНИЕ", color = androidx.compose.ui.graphics.Color(0xFFFFAA00), fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                            Spacer(modifier = Modifier.height(16.dp))
                                            Text(deniedMsg, color = cyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                                            Spacer(modifier = Modifier.height(24.dp))
                                            TechButton("ПОНЯТНО", { viewModel.accessDeniedMessage = null }, Modifier.fillMaxWidth(), Icons.Default.Check, cyberBlue)
                                        }
                                    }
                                }
                            }
                            // Drawn last in the Box, so the update screen covers everything else
                            // while versionDeprecated is true.
                            if (NetworkClient.versionDeprecated) {
                                UpdateScreen()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun WindowScope.CyberWindowTitleBar(
    onClose: () -> Unit,
    onMinimize: () -> Unit,
    title: String
) {
    // The whole bar is a drag area, which is the only way to move this undecorated window.
    WindowDraggableArea {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .background(cyberDarkBlue)
                .border(1.dp, cyberBlue.copy(alpha = 0.5f))
        ) {
            // Box stacks its children, so this 2dp gradient line overlays the top edge of the bar
            // rather than pushing the row down.
            Box(modifier = Modifier.fillMaxWidth().height(2.dp).background(Brush.horizontalGradient(listOf(cyberBlue, androidx.compose.ui.graphics.Color.Transparent, cyberBlue))))
            Row(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(12.dp).border(1.dp, cyberBlue).background(cyberBlue.copy(alpha = 0.2f)))
                Spacer(modifier = Modifier.width(12.dp))
                Text(text = title, modifier = Modifier.weight(1f), style = TextStyle(color = cyberBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Minimize button: a 10×1dp line inside a cut-corner frame.
                    Box(modifier = Modifier.size(24.dp).border(1.dp, cyberBlue.copy(alpha = 0.3f), CutCornerShape(4.dp)).clickable { onMinimize() }, contentAlignment = Alignment.Center) {
                        Box(modifier = Modifier.width(10.dp).height(1.dp).background(cyberBlue))
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(modifier = Modifier.size(24.dp).border(1.dp, androidx.compose.ui.graphics.Color(0xFFFF4545).copy(alpha = 0.3f), CutCornerShape(4.dp)).clickable { onClose() }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = androidx.compose.ui.graphics.Color(0xFFFF4545), modifier = Modifier.size(14.dp))
                    }
                }
            }
        }
    }
}

/**
 * Returns null unless the window is floating and not minimized, with all four values specified and
 * a rounded size at least the minimum; e.g. a size of 1199.6×760.4 is saved as 1200×760 with
 * maximized=false.
 */
fun floatingGeometry(windowState: WindowState): Prefs.WindowGeometry? {
    if (windowState.placement != WindowPlacement.Floating || windowState.isMinimized) {
        return null
    }
    val x = windowState.position.x
    val y = windowState.position.y
    val w = windowState.size.width
    val h = windowState.size.height
    if (x == Dp.Unspecified || y == Dp.Unspecified ||
        w == Dp.Unspecified || h == Dp.Unspecified
    ) {
        return null
    }
    val width = w.value.roundToInt()
    val height = h.value.roundToInt()
    if (width < MinWindowWidthDp || height < MinWindowHeightDp) {
        return null
    }
    return Prefs.WindowGeometry(
        x = x.value.roundToInt(),
        y = y.value.roundToInt(),
        width = width,
        height = height,
        maximized = false
    )
}

/**
 * Builds a strip 48 units high at the saved x, y and width, scaled by 1.0 and by each screen's
 * transform scale (floored at 0.5), and reports true if any scaled strip intersects any screen.
 * For example, at scale 2 the values x=100, y=50, width=1200 give the rectangle (200, 100, 2400,
 * 96).
 */
private fun windowTitleOnScreen(geometry: Prefs.WindowGeometry): Boolean {
    return runCatching {
        val devices = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        // With no screen devices, or if any step throws (getOrDefault), the saved position is
        // accepted.
        if (devices.isEmpty()) return true
        val devicePixelRatios = buildSet {
            add(1.0)
            devices.forEach { device ->
                add(device.defaultConfiguration.defaultTransform.scaleX.coerceAtLeast(0.5))
            }
        }
        val titleBarHeight = 48
        devicePixelRatios.any { dpr ->
            val titleRect = Rectangle(
                (geometry.x * dpr).roundToInt(),
                (geometry.y * dpr).roundToInt(),
                (geometry.width * dpr).roundToInt().coerceAtLeast(1),
                (titleBarHeight * dpr).roundToInt().coerceAtLeast(1)
            )
            devices.any { device ->
                device.defaultConfiguration.bounds.intersects(titleRect)
            }
        }
    }.getOrDefault(true)
}

fun isSingleInstance(port: Int): Boolean {
    return try {
        socketHolder = ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))
        true
    } catch (e: Exception) {
        println("Socket error: ${e.message}")
        e.printStackTrace()
        false
    }
}

/**
 * A floating, non-minimized window first refreshes lastFloating. When maximized, the last floating
 * bounds are saved with maximized=true, so un-maximizing after a restart returns to them. If no
 * floating geometry was ever known, nothing is saved.
 */
internal fun persistWindowNow(windowState: WindowState, lastFloating: LastFloatingWindow) {
    if (!windowState.isMinimized && windowState.placement == WindowPlacement.Floating) {
        floatingGeometry(windowState)?.let { lastFloating.geometry = it }
    }
    val floating = lastFloating.geometry ?: return
    Prefs.saveWindowGeometry(floating.copy(maximized = windowState.placement == WindowPlacement.Maximized))
}

/** Private-mode gate: the PIN set in the profile must be entered before a new chat is searched. */
@Composable
fun VerifyPinDialog(onDismiss: () -> Unit, onVerified: () -> Unit, viewModel: MainViewModel) {
    // The check lambda calls onVerified and returns null for a correct PIN; for a wrong one it
    // returns the error text and onVerified is not called.
    SecretPromptDialog("ДЕТСКИЙ РЕЖИМ", "Введите PIN, чтобы продолжить поиск.", "PIN", "ПОДТВЕРДИТЬ", true, onDismiss) { pin ->
        if (viewModel.verifyPrivatePin(pin)) { onVerified(); null } else "НЕВЕРНЫЙ PIN"
    }
}
