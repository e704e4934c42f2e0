package com.bridalio.vpn.ui.plans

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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.bridalio.vpn.R
import com.bridalio.vpn.data.api.PaymentMethodResponse
import com.bridalio.vpn.data.api.ProductResponse
import com.bridalio.vpn.domain.formatMoney
import com.bridalio.vpn.ui.common.AppCard
import com.bridalio.vpn.ui.common.ErrorCard
import com.bridalio.vpn.ui.common.LoadingBox

/**
 * Plan and payment method choice. Stateless: everything shown comes from state, every tap goes out
 * through actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlansScreen(state: PlansUiState, actions: PlansActions) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.plans_title)) },
                navigationIcon = {
                    IconButton(onClick = actions.onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        if (state.loading && state.products.isEmpty()) {
            // Only the first load replaces the body; a reload keeps the plans on screen.
            LoadingBox(modifier = Modifier.padding(padding))
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val loadError = state.loadError
            when {
                loadError != null -> ErrorCard(loadError, onRetry = actions.onRetry)

                state.products.isEmpty() -> Text(
                    stringResource(R.string.plans_empty),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                else -> {
                    state.products.forEach {
                        ProductCard(
                            product = it,
                            selected = it.id == state.selectedProductId,
                            onClick = { actions.onSelectProduct(it.id) },
                        )
                    }

                    Text(stringResource(R.string.plans_method), style = MaterialTheme.typography.titleMedium)
                    val methods = state.availableMethods
                    if (methods.isEmpty()) {
                        Text(
                            stringResource(R.string.plans_no_methods),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        AppCard {
                            methods.forEach {
                                MethodRow(
                                    method = it,
                                    selected = it == state.selectedMethod,
                                    onClick = { actions.onSelectMethod(it) },
                                )
                            }
                        }
                    }

                    state.payError?.let { ErrorCard(it) }

                    // Paying needs both choices; disabled while the order is being created so a
                    // second tap cannot start another one.
                    Button(
                        onClick = actions.onPay,
                        enabled = state.selectedProduct != null && state.selectedMethod != null && !state.paying,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                    ) {
                        if (state.paying) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(stringResource(R.string.plans_pay))
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }

    // An unfinished payment exists: continue it or start a new one.
    if (state.confirmPending != null) {
        AlertDialog(
            onDismissRequest = actions.onDismissPending,
            title = { Text(stringResource(R.string.plans_pending_title)) },
            text = { Text(stringResource(R.string.plans_pending_text)) },
            confirmButton = {
                TextButton(onClick = actions.onContinuePending) {
                    Text(stringResource(R.string.plans_pending_continue))
                }
            },
            dismissButton = {
                TextButton(onClick = actions.onCreateNew) {
                    Text(stringResource(R.string.plans_pending_new))
                }
            },
        )
    }
}

/**
 * One plan as a tappable card; the selected plan is drawn in the primary container colour.
 */
@Composable
private fun ProductCard(product: ProductResponse, selected: Boolean, onClick: () -> Unit) {
    AppCard(
        // Clipped to the card's shape so the ripple keeps the rounded corners.
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        containerColor = if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainer
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(product.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            Text(formatMoney(product.price, product.currency), style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(4.dp))
        // A null device limit means the plan has none.
        val devices = product.deviceLimit?.let { stringResource(R.string.plan_devices, it) }
            ?: stringResource(R.string.plan_unlimited)
        Text(
            stringResource(R.string.plan_days, product.durationDays) + " · " + devices,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The whole row is the click target; the radio button only shows the selection.
 */
@Composable
private fun MethodRow(method: PaymentMethodResponse, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Text(method.title, style = MaterialTheme.typography.bodyLarge)
    }
}
