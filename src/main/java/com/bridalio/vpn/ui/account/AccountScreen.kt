/*
 * Renders the account page purely from an AccountUiState and hands every tap to a callback in
 * AccountActions; apart from scroll position it keeps no state of its own. Content flows top to
 * bottom: an optional error card, the email and user id card, an actions card whose rows depend on
 * the state, and a muted version line. A separate confirmation dialog for key rotation appears
 * whenever state.confirmRotate is true. The rotate and logout rows ignore taps while state.busy is
 * set, via clickableUnlessBusy.
 */
package com.bridalio.vpn.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bridalio.vpn.R
import com.bridalio.vpn.ui.common.AppCard
import com.bridalio.vpn.ui.common.ErrorCard

/**
 * The opt-in is required because TopAppBar and TopAppBarDefaults are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(state: AccountUiState, versionName: String, actions: AccountActions) {
    // The top bar has an empty title and no actions, only a back button wired to actions.onBack,
    // and uses the background colour so it blends into the page.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = actions.onBack) { Text("Назад") }
                },
                actions = {},
                colors =
                    TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Shown first and only when an error is present; a null error leaves no gap.
            state.error?.let { ErrorCard(it) }

            AppCard {
                // A missing email or id is shown as a dash so the field is never blank.
                Field(stringResource(R.string.account_email), state.email ?: "—")
                Spacer(Modifier.height(12.dp))
                Field(stringResource(R.string.account_id), state.userId ?: "—")
            }

            AppCard {
                // Transparent list item containers let every row take the card's own background.
                val itemColors = ListItemDefaults.colors(containerColor = Color.Transparent)
                // Key rotation is only offered once the account has a credential.
                if (state.credentialId != null) {
                    // The supporting hint appears only once state.rotated is true, and the row
                    // accepts no taps while state.busy is set.
                    ListItem(
                        headlineContent = { Text("Сгенерировать новый ключ") },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickableUnlessBusy(state.busy, actions.onRotate),
                        supportingContent =
                            if (state.rotated) {
                                { Text("Ключ обновлён — переподключите туннель во вкладке «Подключение».") }
                            } else {
                                null
                            },
                        leadingContent = { Icon(Icons.Default.Refresh, contentDescription = null) },
                        colors = itemColors,
                    )
                    HorizontalDivider()
                }
                // A null onLinkTest hides both this row and its divider; unlike the other rows,
                // this one uses plain clickable, so it stays tappable while busy.
                actions.onLinkTest?.let { onLinkTest ->
                    ListItem(
                        headlineContent = { Text("Устройство для теста") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onLinkTest),
                        leadingContent = { Icon(Icons.Default.Phone, contentDescription = null) },
                        colors = itemColors,
                    )
                    HorizontalDivider()
                }
                // Logout is shown in every state, but it is disabled while busy, just like
                // rotation.
                ListItem(
                    headlineContent = { Text("Выйти") },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickableUnlessBusy(state.busy, actions.onLogout),
                    leadingContent = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) },
                    colors = itemColors,
                )
            }

            // App version as a muted line at the bottom of the account page.
            Text(
                stringResource(R.string.account_version, versionName),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }

    // The dialog is drawn outside the Scaffold and stays on screen while confirmRotate is true.
    // Both outside dismissal and Cancel call onDismissRotate, so the state holder must clear
    // confirmRotate for the dialog to close.
    if (state.confirmRotate) {
        AlertDialog(
            onDismissRequest = actions.onDismissRotate,
            title = { Text("Сгенерировать новый ключ") },
            text = { Text("Текущее устройство отключится, пока вы не подключитесь снова через «Подключение».") },
            confirmButton = {
                TextButton(onClick = actions.onConfirmRotate) {
                    Text("Продолжить")
                }
            },
            dismissButton = {
                TextButton(onClick = actions.onDismissRotate) {
                    Text("Отмена")
                }
            },
        )
    }

}

/**
 * Emits the label and then its value as two Texts, leaving their arrangement to the enclosing
 * layout; the label uses a smaller, muted style.
 */
@Composable
private fun Field(label: String, value: String) {
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    Text(value, style = MaterialTheme.typography.bodyLarge)
}

/**
 * When busy, the receiver comes back unchanged, with no click handler or ripple. For example,
 * busy=true with onLogout gives a row that does nothing on tap, while busy=false attaches
 * onLogout.
 */
private fun Modifier.clickableUnlessBusy(busy: Boolean, onClick: () -> Unit): Modifier =
    if (busy) this else this.clickable(onClick = onClick)
