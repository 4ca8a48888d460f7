/*
 * Builds a search screen for users and groups on top of MainViewModel's search state, and adds a
 * fold-out form for creating a group. SearchScreen keeps only the typed query locally. Pressing
 * the button hands it to performSearch, and on each recomposition the status line and result list
 * read isSearching, searchError, searchResults and searchTotalCount back from the view model.
 * SearchHitItemView draws each hit, and tapping one calls openChatOrSearch with the hit id and
 * then onBack. Leaving composition calls clearSearch, so the search state is reset for the next
 * visit.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.TechCheckbox
import com.calsalio.messenger.TechHeader
import com.calsalio.messenger.TechTextField
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberText
import utils.SearchHit

@Composable
fun SearchScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // The query lives only in this composable, and the view model sees it only when the button is
    // pressed, so typing alone starts no search.
    var query by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The effect is keyed on Unit, so it starts once, and its onDispose runs only when the screen
    // leaves composition.
    DisposableEffect(Unit) { onDispose { viewModel.clearSearch() } }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        TechHeader("ПОИСК", "ПОЛЬЗОВАТЕЛИ И ГРУППЫ", onBack)
        Spacer(modifier = Modifier.height(16.dp))

        TechTextField(query, { query = it }, "Логин, никнейм или описание")
        Spacer(modifier = Modifier.height(12.dp))
        // The button is disabled while isSearching is true, so no second performSearch can be
        // started from here while that flag is set.
        TechButton(
            text = if (viewModel.isSearching) "ПОИСК..." else "НАЙТИ",
            onClick = { viewModel.performSearch(query) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !viewModel.isSearching
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The branches are checked in order, and a running search hides everything else. An error
        // shows only when there are no results, so with an error and three results the count line
        // wins. The count line also appears when searchTotalCount is positive and the list is
        // empty.
        if (viewModel.isSearching) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), cyberBlue)
            }
        } else if (viewModel.searchError != null && viewModel.searchResults.isEmpty()) {
            Text(
                viewModel.searchError!!,
                color = Color.Red.copy(alpha = 0.85f),
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
        } else if (viewModel.searchResults.isNotEmpty() || viewModel.searchTotalCount > 0) {
            Text(
                "Найдено: ${viewModel.searchTotalCount}",
                color = cyberBlue,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // weight(1f) gives the list all the height left over, which keeps the group section below
        // it at the bottom of the column.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                // Keys join kind and id, so a user and a group that both have the id alpha get
                // false:alpha and true:alpha. Two hits of the same kind with the same id would
                // produce the same key, which LazyColumn does not allow.
                items(viewModel.searchResults, key = { "${it.isGroup}:${it.id}" }) { hit ->
                    SearchHitItemView(hit, onClick = {
                        viewModel.openChatOrSearch(hit.id)
                        onBack()
                    })
                }
            }
            // The scrollbar is placed after the LazyColumn in the same Box, so it is drawn over
            // the list along the left edge and uses the same scroll state.
            LazyListScrollbar(
                state = listState,
                modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight()
            )
        }
        CreateGroupSection(viewModel)
    }
}

/** A new group or channel: its id and name are checked by createGroup, the server's answer shown below. */
@Composable
private fun CreateGroupSection(viewModel: MainViewModel) {
    // Every field is remembered separately from open, so closing and reopening the form keeps what
    // was typed.
    var open by remember { mutableStateOf(false) }
    var groupId by remember { mutableStateOf("") }
    var groupName by remember { mutableStateOf("") }
    var isPublic by remember { mutableStateOf(true) }
    Spacer(modifier = Modifier.height(8.dp))
    // Each toggle also sets groupActionResult to null, so an earlier server answer is not shown
    // after the form is reopened.
    TechButton("НОВАЯ ГРУППА", { open = !open; viewModel.groupActionResult = null }, Modifier.fillMaxWidth(), Icons.Default.GroupAdd)
    if (open) {
        TechTextField(groupId, { groupId = it }, "ID группы (a-z, 0-9)")
        TechTextField(groupName, { groupName = it }, "Название")
        TechCheckbox(isPublic, { isPublic = it }, "Публичная")
        TechButton("СОЗДАТЬ", { viewModel.createGroup(groupId, groupName, isPublic) }, Modifier.fillMaxWidth())
        // This line is shown only while the form is open and a result is set.
        viewModel.groupActionResult?.let { Text(it, color = cyberText, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
    }
}

@Composable
fun SearchHitItemView(hit: SearchHit, onClick: () -> Unit) {
    val green = Color(0xFF00FF00)
    val hasDesc = hit.description.isNotBlank()
    // Modifier order matters here. The first padding is an outer margin, then the border and
    // background follow the cut-corner shape, clickable covers only the card, and the last 12dp
    // padding sits inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .then(
                Modifier
                    .border(1.dp, green.copy(alpha = 0.3f), CutCornerShape(bottomEnd = 14.dp))
                    .background(Color(0xFF05100A), CutCornerShape(bottomEnd = 14.dp))
            )
            .clickable { onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .border(2.dp, green.copy(alpha = 0.7f), CutCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A hit that is not a group always gets the person icon, whatever isChannel holds.
            // Groups get the campaign icon when isChannel is true and the group icon otherwise.
            if (!hit.isGroup) {
                Icon(Icons.Default.Person, null, modifier = Modifier.size(22.dp), tint = green)
            } else {
                if (hit.isChannel) {
                    Icon(Icons.Default.Campaign, null, modifier = Modifier.size(22.dp), tint = green)
                } else {
                    Icon(Icons.Default.Group, null, modifier = Modifier.size(22.dp), tint = green)
                }
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // ifEmpty falls back to the id only when the name is empty, so a name made of
                // spaces is shown as it is. weight(1f) with ellipsis lets a long name shrink
                // instead of pushing the badge off the row.
                Text(
                    hit.name.ifEmpty { hit.id },
                    style = TextStyle(color = cyberText, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only hits with isGroup set get the member badge, and the badge text is built
                // from hit.count.
                if (hit.isGroup) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .background(green.copy(alpha = 0.1f), CutCornerShape(4.dp))
                            .border(1.dp, green.copy(alpha = 0.5f), CutCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp)
                    ) {
                        Text(
                            "${hit.count} чел.",
                            color = green,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
            Text(
                "@${hit.id}",
                color = green.copy(alpha = 0.6f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )
            // hasDesc uses isNotBlank, so a description made only of whitespace adds no line.
            if (hasDesc) {
                Text(
                    hit.description,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 16.sp
                )
            }
        }
    }
}
