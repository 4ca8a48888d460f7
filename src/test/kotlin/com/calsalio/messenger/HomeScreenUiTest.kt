/*
 * Runs the login and home screens as Compose UI tests, with a real MainViewModel talking to the
 * server that startStandIn starts with the accounts tina and alice. The class setup points
 * user.home at a new temporary directory before that server starts, and the teardown stops it
 * after the last test. Each test builds its own model and renders App with it. It then finds
 * widgets by visible text or content description and waits through showText. After each test, the
 * @After hook passes the model to onCleanup.
 */
package com.calsalio.messenger

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.calsalio.messenger.screens.HomeScreen
import com.calsalio.messenger.screens.LoginScreen
import java.nio.file.Files
import java.util.Locale
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/**
 * The login and home screens with the program's view model, against the stand-in server
 * (stubs/server) started in this JVM with two accounts.
 */
@OptIn(ExperimentalTestApi::class)
class HomeScreenUiTest {
    companion object {
        /**
         * Set once in startServer and shared by every test in the class; stopServer ends it after
         * the last one.
         */
        private lateinit var standIn: stubs.server.StandIn

        @BeforeClass @JvmStatic
        fun startServer() {
            // Must run before the server and any view model start, so files the program writes
            // under the home directory land in a new temporary folder.
            System.setProperty("user.home", Files.createTempDirectory("fury-ui").toString())
            standIn = startStandIn("tina:secret1", "alice:secret2")
        }

        @AfterClass @JvmStatic
        fun stopServer() = standIn.stop()
    }

    @get:Rule val rule = createComposeRule()
    /**
     * Kept so cleanup can call onCleanup; it stays null if a test fails before building a model,
     * and the ?. call then does nothing.
     */
    private var viewModel: MainViewModel? = null

    /** Each test starts logged out, as after a logout: stored auth is gone, the database stays. */
    @Before fun loggedOut() { utils.Prefs.clear() }
    @After fun cleanup() { viewModel?.onCleanup() }

    /** The navigation of Main.kt: login until the view model is logged in, then home. */
    @Composable
    private fun App(viewModel: MainViewModel) {
        MaterialTheme(colorScheme = cyberColorScheme) {
            TechBackground {
                val navController = rememberNavController()
                // Keyed on isLoggedIn as well as the model, so the effect restarts each time the
                // login state changes and can move the navigation.
                LaunchedEffect(viewModel, viewModel.isLoggedIn) { startDestinationEffect(navController, viewModel) }
                // With stored auth the graph starts at home, otherwise at login.
                NavHost(navController = navController, startDestination = if (viewModel.hasAuth()) Routes.HOME else Routes.LOGIN) {
                    // The navigation callbacks are empty, so moving between the two screens comes
                    // only from the view model's state and the effect above.
                    composable(Routes.LOGIN) { LoginScreen(viewModel, onRegisterClick = {}, onLoginSuccess = {}) }
                    composable(Routes.HOME) { HomeScreen(viewModel, onLogout = {}) }
                }
            }
        }
    }

    /**
     * Returns once a node whose text equals the argument exists, or fails after 15 seconds;
     * hasText also matches the text inside editable fields.
     */
    private fun showText(text: String) =
        rule.waitUntilAtLeastOneExists(hasText(text), timeoutMillis = 15_000)

    /**
     * Logs in as tina through the real form and returns only when the ЧАТЫ heading shows, so a
     * test can start from home.
     */
    private fun loggedIn() {
        val vm = MainViewModel().also { viewModel = it }
        rule.setContent { App(vm) }
        // A field is found by its label text together with the set-text action, which excludes
        // plain labels with the same text.
        rule.onNode(hasText("Логин") and hasSetTextAction()).performTextInput("tina")
        rule.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput("secret1")
        rule.onNodeWithText("ВОЙТИ").performClick()
        showText("ЧАТЫ")
    }

    /**
     * Opens the tab menu by its icon's description, then clicks the entry with the given text,
     * which must be visible after the first click.
     */
    private fun openTabMenu(item: String) {
        rule.onNodeWithContentDescription("Меню вкладок").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun shortLoginIsRefusedAndAGoodOneReachesHome() {
        val vm = MainViewModel().also { viewModel = it }
        rule.setContent { App(vm) }
        // Two letters is below the three that the message asks for, so this login must be refused
        // with that message shown.
        rule.onNode(hasText("Логин") and hasSetTextAction()).performTextInput("ab")
        rule.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput("secret1")
        rule.onNodeWithText("ВОЙТИ").performClick()
        showText("LOGIN МИНИМУМ 3 СИМВОЛА")

        // Typed in capitals on a machine whose language lowercases I to a dotless ı.
        val locale = Locale.getDefault()
        // Locale.setDefault is global to the JVM, so the old value is saved above and put back in
        // finally; otherwise every later test would run in Turkish.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            // The field still holds ab, so it is found by that text and replaced with TINA.
            // Reaching ЧАТЫ shows that the capitalised login still matches the tina account under
            // tr-TR.
            rule.onNode(hasText("ab") and hasSetTextAction()).performTextReplacement("TINA")
            rule.onNodeWithText("ВОЙТИ").performClick()
            showText("ЧАТЫ")
        } finally {
            Locale.setDefault(locale)
        }
        // Checked after the locale is restored: the home screen with no chat selected.
        showText("ВЫБЕРИТЕ ЧАТ")
    }

    @Test
    fun addedContactIsListedAndJoinsItsTab() {
        loggedIn()
        // alice can be added because startServer registered her account.
        rule.onNode(hasText("Добавить по логину") and hasSetTextAction()).performTextInput("alice")
        rule.onNodeWithContentDescription("Добавить контакт").performClick()
        showText("alice")

        // A new tab starts empty, which the НЕТ КОНТАКТОВ check confirms after switching to it.
        openTabMenu("ДОБАВИТЬ ВКЛАДКУ")
        rule.onNode(hasText("Название вкладки") and hasSetTextAction()).performTextInput("ДРУЗЬЯ")
        rule.onNodeWithText("СОХРАНИТЬ").performClick()
        showText("ДРУЗЬЯ")
        rule.onNodeWithText("ДРУЗЬЯ").performClick()
        showText("НЕТ КОНТАКТОВ")

        // In this entry, clicking alice marks her and ГОТОВО saves the choice for the selected
        // tab, after which she is listed there.
        openTabMenu("ДОБАВИТЬ | УДАЛИТЬ")
        rule.onNodeWithText("alice").performClick()
        rule.onNodeWithText("ГОТОВО").performClick()
        showText("alice")
        rule.onNodeWithText("alice").performClick()
        // Opening the contact is checked through the global open-chat id rather than on screen.
        rule.waitUntil(15_000) { network.GlobalState.currentOpenChatId.value == "alice" }
    }

    @Test
    fun newTabIsAddedAndRenamed() {
        loggedIn()
        openTabMenu("ДОБАВИТЬ ВКЛАДКУ")
        rule.onNode(hasText("Название вкладки") and hasSetTextAction()).performTextInput("РАБОТА")
        rule.onNodeWithText("СОХРАНИТЬ").performClick()
        showText("РАБОТА")

        rule.onNodeWithText("РАБОТА").performClick()
        openTabMenu("ПЕРЕИМЕНОВАТЬ")
        // The rename field is found by the current name it is prefilled with, and its whole text
        // is replaced.
        rule.onNode(hasText("РАБОТА") and hasSetTextAction()).performTextReplacement("ПРОЕКТЫ")
        rule.onNodeWithText("СОХРАНИТЬ").performClick()
        showText("ПРОЕКТЫ")
        // Waits until no node shows the old name, neither the tab nor the field.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("РАБОТА")).fetchSemanticsNodes().isEmpty() }
    }
}
