/*
 * Draws the VPN app's home screen: a top bar, then a scrolling column whose body depends on which
 * HomeState variant the HomeUiState holds. HomeScreen reads the state and passes every user
 * gesture out through HomeActions callbacks, so nothing here changes data itself. Private helpers
 * draw the pieces: status and preparing cards, the active-access content, link rows and the
 * pending-payment banner. The only state kept locally is the remembered flag for the subscription
 * dialog, which the day-count button in the top bar sets and the dialog clears. Because now
 * defaults to Instant.now(), the day count is taken afresh on each recomposition unless the caller
 * supplies an instant.
 */
package com.bridalio.vpn.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddLink
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.ShieldMoon
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bridalio.vpn.R
import com.bridalio.vpn.data.PendingPayment
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.domain.formatDate
import com.bridalio.vpn.domain.formatMoney
import com.bridalio.vpn.domain.remainingUntil
import com.bridalio.vpn.ui.common.AppCard
import com.bridalio.vpn.ui.common.ErrorCard
import com.bridalio.vpn.ui.common.LoadingBox
import com.bridalio.vpn.ui.connect.ConnectionCard
import com.bridalio.vpn.ui.theme.ThemeToggle
import com.bridalio.vpn.vpn.ExternalClient
import com.bridalio.vpn.vpn.VpnState

import java.time.Instant

/**
 * Renders loading, error, banner and per-state body inside a Scaffold; the days button and dialog
 * exist only while the state is Active.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: HomeUiState,
    installedClients: List<ExternalClient>,
    actions: HomeActions,
    vpnState: VpnState = VpnState.Disconnected,
    snackbar: SnackbarHostState = remember { SnackbarHostState() },
    now: Instant = Instant.now(),
    // Extra connection content shown under the connection card when access is active.
    connections: @Composable () -> Unit = {},
    /** Shows the connection as connecting and disables its controls while busy. */
    connectionBusy: Boolean = false,
) {
    // Survives recomposition; the flag alone does not open the dialog, since it is shown only
    // while active is also non-null.
    var showSubscription by remember { mutableStateOf(false) }

    val home = state.home
    // The safe cast yields null for null home and for every non-Active variant, and that null
    // hides both the dialog and the days button.
    val active = home as? HomeState.Active

    // active is a local val, so the smart cast to non-null carries into the dialog lambdas below
    // without a !! on expiresAt.
    if (showSubscription && active != null) {
        // The confirm button closes the dialog before calling onChoosePlan, so the dialog is
        // already gone whatever that callback does.
        AlertDialog(
            onDismissRequest = { showSubscription = false },
            confirmButton = {
                TextButton(onClick = {
                    showSubscription = false
                    actions.onChoosePlan()
                }) { Text(stringResource(R.string.home_renew)) }
            },
            dismissButton = {
                TextButton(onClick = { showSubscription = false }) {
                    Text(stringResource(R.string.action_close))
                }
            },
            title = { Text(stringResource(R.string.home_active_title)) },
            text = {
                Text(
                    "Доступ до ${formatDate(active.expiresAt)}" +
                        ".\nТелефоны и компьютеры используют общий лимит тарифа. Управление устройствами — в личном кабинете."
                )
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    if (active != null) {
                        // The label uses only the days field of the remaining time: 3 gives "3
                        // дн.", while 0 or a negative value gives "< 1 дня".
                        val days = remainingUntil(active.expiresAt, now).days
                        TextButton(onClick = { showSubscription = true }) {
                            Text(if (days > 0) "$days дн." else "< 1 дня")
                        }
                    }
                    ThemeToggle()
                    IconButton(onClick = actions.onAccount) {
                        Icon(Icons.Outlined.Person, contentDescription = stringResource(R.string.home_account))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (state.loading && state.home == null) {
            // The spinner replaces the body only on a first load; a refresh with home data already
            // present falls through and keeps the old content on screen.
            LoadingBox(modifier = Modifier.padding(padding))
            // Leaves the Scaffold content lambda early, so the Column below is not composed while
            // the spinner shows.
            return@Scaffold
        }

        // Scaffold insets are applied outside verticalScroll so they stay fixed, while the inner
        // 16/8 dp padding sits inside and scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The payment banner comes first, above any error and the state body, and appears in
            // every HomeState including null.
            if (state.pendingPayment != null) {
                PendingPaymentBanner(
                    state.pendingPayment,
                    onContinue = actions.onContinuePayment,
                )
            }

            // The error card can show alongside the state body, since an error with data present
            // does not stop the when below from drawing it.
            if (state.error != null) {
                // Retry is offered only when there is no home data yet.
                val retry = if (state.home == null) actions.onRetry else null
                ErrorCard(state.error, onRetry = retry)
            }

            // A null home draws nothing here, so with loading false and no data only the banner or
            // the error card, if present, fills the screen.
            when (home) {
                null -> {}

                is HomeState.NoSubscription -> {
                    // In this state the card's button re-fetches access through onRetry, while
                    // choosing a plan uses the separate button below.
                    StatusCard(
                        icon = Icons.Outlined.ShieldMoon,
                        title = stringResource(R.string.home_no_sub_title),
                        text = stringResource(R.string.home_no_sub_text),
                        action = stringResource(R.string.home_refresh_access),
                        onAction = actions.onRetry,
                    )
                    Button(
                        onClick = actions.onChoosePlan,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                    ) { Text(stringResource(R.string.home_choose_plan)) }
                }

                is HomeState.Preparing -> PreparingCard(home, state.preparingSlow)

                is HomeState.Active -> ActiveContent(
                    home = home,
                    clients = installedClients,
                    actions = actions,
                    vpnState = vpnState,
                    now = now,
                    connections = connections,
                    connectionBusy = connectionBusy,
                )

                is HomeState.Expired -> StatusCard(
                    icon = Icons.Outlined.HourglassTop,
                    title = stringResource(R.string.home_expired_title),
                    text = stringResource(R.string.home_expired_text, formatDate(home.expiredAt)),
                    action = stringResource(R.string.home_renew),
                    onAction = actions.onChoosePlan,
                )

                is HomeState.Problem -> StatusCard(
                    icon = Icons.Outlined.ReportProblem,
                    title = stringResource(R.string.home_problem_title),
                    text = stringResource(R.string.home_problem_text, home.status.name),
                )
            }
            // The column's 16 dp spacing also applies before this spacer, so together with the 8
            // dp bottom padding the last card ends 32 dp above the end of the scroll.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Card with an icon, title, body text and an optional full-width button; onAction is never used
 * when action is null.
 */
@Composable
private fun StatusCard(
    icon: ImageVector,
    title: String,
    text: String,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    AppCard {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(16.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // With no action label the 20 dp gap and the button are both left out, so the card ends at
        // the body text.
        if (action != null) {
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onAction,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(action) }
        }
    }
}

/**
 * Progress card for the Preparing state; slow only swaps the explanatory text, and the expiry date
 * is shown either way.
 */
@Composable
private fun PreparingCard(state: HomeState.Preparing, slow: Boolean) {
    AppCard {
        Text(stringResource(R.string.home_preparing_title), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(if (slow) R.string.home_preparing_slow else R.string.home_preparing_text),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.home_expires, formatDate(state.expiresAt)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Body for Active access: connection card, the caller's connections slot, a card of alternative
 * links and the subscription-copy button, in that order.
 */
@Composable
private fun ActiveContent(
    home: HomeState.Active,
    clients: List<ExternalClient>,
    actions: HomeActions,
    vpnState: VpnState,
    now: Instant,
    connections: @Composable () -> Unit,
    connectionBusy: Boolean,
) {
    // While connectionBusy is true the card shows Connecting whatever vpnState says, and its
    // controls are disabled.
    ConnectionCard(
        state = if (connectionBusy) VpnState.Connecting else vpnState,
        null,
        onConnect = actions.onVpnConnect,
        onDisconnect = actions.onVpnDisconnect,
        onCheckIp = actions.onCheckIp,
        enabled = !connectionBusy,
    )
    // The caller's slot is composed between the connection card and the links card, and only in
    // the Active state.
    connections()

    // Other ways to use the access: the locations screen, import into an installed client, the
    // QR code and the raw config.
    AppCard {
        Text(stringResource(R.string.vpn_other_ways), style = MaterialTheme.typography.titleMedium)
        LinkRow(Icons.Outlined.Public, stringResource(R.string.connect_title), actions.onConnections)
        // One import row per installed client, in list order; an empty list adds no rows, leaving
        // the locations, QR and config rows.
        clients.forEach { client ->
            LinkRow(Icons.Outlined.AddLink, stringResource(R.string.connect_add_to, stringResource(client.title))) {
                actions.onImport(client)
            }
        }
        LinkRow(Icons.Outlined.QrCode, stringResource(R.string.connect_qr), actions.onShowQr)
        LinkRow(Icons.Outlined.ContentCopy, stringResource(R.string.connect_copy_config), actions.onCopyConfig)
    }

    // Copying is only possible when a subscription link exists.
    OutlinedButton(
        onClick = actions.onCopySubscription,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = !home.access.subscriptionUrl.isNullOrBlank(),
    ) {
        // Marked decorative with a null description, so the button text below is what
        // accessibility services read.
        Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.connect_copy_sub))
    }
}

/**
 * Full-width text button with a small leading icon, used for every entry in the links card.
 */
@Composable
private fun LinkRow(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // The weight makes the label take all width left after the icon, so it starts next to the
        // icon instead of being centred in the button.
        Text(text, modifier = Modifier.weight(1f))
    }
}

/**
 * Warns about a payment that has not finished and offers a button that hands off to onContinue.
 */
@Composable
private fun PendingPaymentBanner(payment: PendingPayment, onContinue: () -> Unit) {
    AppCard(containerColor = MaterialTheme.colorScheme.tertiaryContainer) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.Warning,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            Spacer(Modifier.width(12.dp))
            // The product name and formatted amount are joined into one argument, "<name>,
            // <formatted amount>", for the string resource.
            Text(
                stringResource(R.string.home_pending_payment, "${payment.productName}, ${formatMoney(payment.amount, payment.currency)}"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Aligned to the end of the card, so the continue button sits under the right edge of the
        // message row.
        TextButton(onClick = onContinue, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.home_pending_continue))
        }
    }
}
