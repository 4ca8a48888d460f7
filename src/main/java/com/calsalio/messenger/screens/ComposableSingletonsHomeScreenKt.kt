/*
 * Holds a fixed set of composable lambdas, built once when the object is first accessed, that draw
 * either an icon or a monospace label for settings, profile, tab actions and a stop button. The
 * same instance is returned on every read. Text fields and icon fields pair up by action: the text
 * fields carry the caption, and the icon fields draw a 20 dp glyph with no content description.
 * The three icons that have no text partner carry their own description. Colours come from the
 * shared cyberBlue and cyberText values, with red kept for tab deletion, and no field holds
 * mutable state.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberText

/**
 * The suppression covers the casts below, each turning a composable lambda into
 * Function2<Composer, Int, Unit>, the shape of a no-argument composable called with its Composer
 * and an Int of change flags.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsHomeScreenKt {
    /**
     * composableLambdaInstance wraps the block under a fixed integer key, and passing false makes
     * it untracked, which suits content that reads no changing state; the private setter means
     * only this object can replace it.
     */
    internal var settingsIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-558452439, false) @Composable {
            // The description is set here, unlike on the 20 dp icons, because no text lambda in
            // this object pairs with the settings icon, so this string is what accessibility
            // services announce.
            Icon(Icons.Filled.Settings, "Настройки", tint = cyberBlue)
        } as Function2<Composer, Int, Unit>
        private set
    internal var profileIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1044512096, false) @Composable {
            Icon(Icons.Filled.Person, "Профиль", tint = cyberBlue)
        } as Function2<Composer, Int, Unit>
        private set
    internal var addTabText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-900072353, false) @Composable {
            Text("ДОБАВИТЬ ВКЛАДКУ", color = cyberText, fontFamily = FontFamily.Monospace)
        } as Function2<Composer, Int, Unit>
        private set
    /**
     * A null description keeps screen readers from repeating the caption already given by
     * addTabText, and 20 dp draws it smaller than the 24 dp default Icon size.
     */
    internal var addTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1498645764, false) @Composable {
            Icon(Icons.Filled.Add, null, modifier = Modifier.size(20.dp), tint = cyberBlue)
        } as Function2<Composer, Int, Unit>
        private set
    internal var readAllText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-970499292, false) @Composable {
            Text("ПРОЧИТАТЬ ВСЁ", color = cyberText, fontFamily = FontFamily.Monospace)
        } as Function2<Composer, Int, Unit>
        private set
    internal var readAllIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1003095679, false) @Composable {
            Icon(Icons.Filled.DoneAll, null, modifier = Modifier.size(20.dp), tint = cyberBlue)
        } as Function2<Composer, Int, Unit>
        private set
    internal var renameTabText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1098722125, false) @Composable {
            Text("ПЕРЕИМЕНОВАТЬ", color = cyberText, fontFamily = FontFamily.Monospace)
        } as Function2<Composer, Int, Unit>
        private set
    internal var renameTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-161634710, false) @Composable {
            Icon(Icons.Filled.Edit, null, modifier = Modifier.size(20.dp), tint = cyberBlue)
        } as Function2<Composer, Int, Unit>
        private set
    /**
     * The caption joins adding and removing with a pipe, so one entry stands for both member
     * actions.
     */
    internal var tabMembersText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-583941322, false) @Composable {
            Text("ДОБАВИТЬ | УДАЛИТЬ", color = cyberText, fontFamily = FontFamily.Monospace)
        } as Function2<Composer, Int, Unit>
        private set
    internal var tabMembersIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-606082285, false) @Composable {
            Icon(Icons.Filled.PersonAdd, null, modifier = Modifier.size(20.dp), tint = cyberBlue)
        } as Function2<Composer, Int, Unit>
        private set
    /**
     * Red text here and a red icon below set the delete action apart from every other entry, which
     * use cyberText and cyberBlue.
     */
    internal var deleteTabText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1222078995, false) @Composable {
            Text("УДАЛИТЬ ВКЛАДКУ", color = Color.Red, fontFamily = FontFamily.Monospace)
        } as Function2<Composer, Int, Unit>
        private set
    internal var deleteTabIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1199938032, false) @Composable {
            Icon(Icons.Filled.Delete, null, modifier = Modifier.size(20.dp), tint = Color.Red)
        } as Function2<Composer, Int, Unit>
        private set
    /**
     * Like settings and profile, this icon keeps its own description and default size, since it
     * has no companion text lambda.
     */
    internal var stopIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-281119970, false) @Composable {
            Icon(Icons.Filled.Close, "Стоп", tint = cyberBlue)
        } as Function2<Composer, Int, Unit>
        private set
}
