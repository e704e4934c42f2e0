/*
 * Renders a VPN connection card as one rounded, gradient-backed column whose contents follow the
 * current VpnState and whether a server label is present. The state picks the headline through
 * stateText, the optional failure line, and what the single button does: while Connecting or
 * Connected it calls onDisconnect, otherwise onConnect. A missing server label adds a warning seal
 * on top and replaces the failure message with a fixed hint. A present label, once connected, adds
 * an IP-check action. The composable keeps no state of its own and only reports clicks through its
 * callbacks.
 */
package com.bridalio.vpn.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.bridalio.vpn.R
import com.bridalio.vpn.vpn.VpnState

/**
 * Connection card: a seal while no server is chosen, a state line,
 * and the single connect/disconnect button.
 */
@Composable
fun ConnectionCard(
    state: VpnState,
    serverLabel: String?,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onCheckIp: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Only whether serverLabel is null matters; the label text itself is never displayed in this
    // card.
    val hasServer = serverLabel != null
    // Connecting counts as active, so a tap during a pending connection calls onDisconnect instead
    // of starting a second connect.
    val active = state is VpnState.Connecting || state is VpnState.Connected

    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.primaryContainer,
                        MaterialTheme.colorScheme.surfaceContainer,
                    ),
                ),
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!hasServer) {
            BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                // BoxWithConstraints supplies maxWidth, so the seal takes SizeRules.Seal.maxWidth
                // but shrinks to fit narrow cards; for example, a 160 dp cap in a 120 dp slot
                // gives a 120 dp seal.
                SealIndicator(Modifier.width(SizeRules.Seal.maxWidth.coerceAtMost(maxWidth))) {
                    Text(
                        text = "!",
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        Text(text = stateText(state), style = MaterialTheme.typography.headlineSmall)

        // Only a failure gets an extra line of text.
        if (state is VpnState.Failed) {
            Spacer(Modifier.height(6.dp))
            // With a server chosen, the failure's own message is shown; without one, a fixed hint
            // is shown and state.message is ignored.
            Text(
                text = if (hasServer) state.message else "Проверьте интернет или выберите другой IP.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(16.dp))

        // The enabled flag only gates this button; the IP-check TextButton below stays clickable
        // either way.
        Button(
            onClick = if (active) onDisconnect else onConnect,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            // The spinner replaces the power icon only while Connecting, and the label then reads
            // disconnect because Connecting counts as active.
            if (state is VpnState.Connecting) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(
                    imageVector = Icons.Outlined.PowerSettingsNew,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(stringResource(if (active) R.string.vpn_disconnect else R.string.vpn_connect))
        }

        // With a server chosen, offer an IP check once connected.
        if (hasServer && state is VpnState.Connected) {
            TextButton(onClick = onCheckIp) { Text("Проверить IP") }
        }
    }
}

/**
 * Maps each state to its headline resource. Disconnected and Connecting are matched by equality,
 * Connected and Failed by type. The when has no else branch, so any new VpnState case needs its
 * own branch here.
 */
@Composable
private fun stateText(state: VpnState): String = when (state) {
    VpnState.Disconnected -> stringResource(R.string.vpn_state_disconnected)
    VpnState.Connecting -> stringResource(R.string.vpn_state_connecting)
    is VpnState.Connected -> stringResource(R.string.vpn_state_connected)
    is VpnState.Failed -> stringResource(R.string.vpn_state_failed)
}
