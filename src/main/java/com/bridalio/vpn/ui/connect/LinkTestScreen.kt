/*
 * Shows an editable link field, parses its trimmed text with VlessLink.parse, and, when parsing
 * succeeds, shows the server details and a ConnectionCard. The caller holds the link text and VPN
 * state, and every user action goes out through the matching LinkTestActions callback. The field
 * is controlled: it shows `link`, and edits reach the screen again only when the caller passes
 * back a new value through onLinkChange.
 */
package com.bridalio.vpn.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.bridalio.vpn.R
import com.bridalio.vpn.domain.VlessLink
import com.bridalio.vpn.ui.common.AppCard
import com.bridalio.vpn.vpn.VpnState

/** Screen to test one pasted link. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkTestScreen(
    link: String,
    vpnState: VpnState,
    actions: LinkTestActions,
    snackbar: SnackbarHostState = remember { SnackbarHostState() },
) {
    // The parse is re-run only when `link` changes, not on every recomposition. Trimming lets a
    // pasted link with surrounding spaces or newlines still parse. A null result is treated as
    // invalid.
    val parsed = remember(link) { VlessLink.parse(link.trim()) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(onClick = actions.onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { p ->
        Column(Modifier.fillMaxSize().padding(p).imePadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.link_test_hint), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // An empty or whitespace-only field is not flagged as an error. Only non-blank text
            // that fails to parse is.
            val isError = link.isNotBlank() && parsed == null
            // Editing is allowed only in the Disconnected or Failed states, so the link cannot
            // change while another VPN state is active.
            OutlinedTextField(link, actions.onLinkChange, modifier = Modifier.fillMaxWidth(),
                maxLines = 6, minLines = 3, isError = isError,
                enabled = vpnState is VpnState.Disconnected || vpnState is VpnState.Failed,
                textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                placeholder = { Text("vless://") },
                supportingText = if (isError) { { Text(stringResource(R.string.link_test_invalid), color = MaterialTheme.colorScheme.error) } } else null)
            // The screen reads no clipboard itself. Pasted text appears only if the caller feeds
            // it back through `link`.
            OutlinedButton(actions.onPaste, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.ContentPaste, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(6.dp)); Text(stringResource(R.string.link_test_paste))
            }
            // The details and the connect controls are composed only for a link that parses, so
            // this screen offers Connect only for a valid link.
            if (parsed != null) {
                AppCard {
                    Field(stringResource(R.string.link_test_server), "${parsed.host}:${parsed.port}")
                    // Null parts are dropped before joining. For example, security "tls", flow
                    // null and sni "a.com" give "tls · a.com", and if all three are null the value
                    // is empty.
                    Field(stringResource(R.string.link_test_security), listOfNotNull(parsed.security, parsed.flow, parsed.sni).joinToString(" · "))
                    // The profile row is omitted when the link has no name.
                    parsed.name?.let { Field(stringResource(R.string.link_test_profile), it) }
                }
                // The card's label falls back to the host when the link has no name.
                ConnectionCard(
                    state = vpnState,
                    serverLabel = parsed.name ?: parsed.host,
                    onConnect = actions.onConnect,
                    onDisconnect = actions.onDisconnect,
                    onCheckIp = actions.onCheckIp,
                )
            }
        }
    }
}

/**
 * Shows a label and value side by side. The label column has a fixed 96dp width, so values in
 * consecutive rows line up, and a longer label wraps instead of pushing its value right.
 */
@Composable private fun Field(k: String, v: String) = Row(Modifier.padding(vertical = 4.dp)) {
    Text(k, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(96.dp))
    Text(v, style = MaterialTheme.typography.bodyMedium)
}
