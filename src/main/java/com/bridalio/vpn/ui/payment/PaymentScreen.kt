/*
 * Shows the payment status screen from a PaymentUiState and picks one of three layouts by
 * state.phase: waiting, paid or failed. The screen holds no state of its own and redraws whatever
 * state it is given. Every tap goes out through a PaymentActions callback: back, reopen the
 * payment page, try again or go home. Three private helpers keep headings, body text and the order
 * summary in one shared style, and OrderLine reads the order and product name from the same state.
 */
package com.bridalio.vpn.ui.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.bridalio.vpn.R
import com.bridalio.vpn.domain.formatMoney
import com.bridalio.vpn.ui.common.ErrorCard

/**
 * Opts in to ExperimentalMaterial3Api for the TopAppBar and TopAppBarDefaults used in the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentScreen(
    state: PaymentUiState,
    actions: PaymentActions
) {
    // The top bar has an empty title and only a back arrow. Its container uses the background
    // color, so the bar blends into the screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = actions.onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = stringResource(R.string.action_back)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        }
    ) { padding: PaddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The when covers all three phases. Each branch is a centered column with 16dp gaps,
            // and the whole group is centered vertically.
            when (state.phase) {
                PaymentPhase.WAITING -> {
                    CircularProgressIndicator(Modifier.size(56.dp))
                    Title(stringResource(R.string.payment_waiting_title))
                    // The body text depends on whether a payment URL exists. With a URL it
                    // explains the payment page. Without one it shows the manual-payment wording.
                    Body(
                        stringResource(
                            if (state.paymentUrl != null) {
                                R.string.payment_waiting_text
                            } else {
                                R.string.payment_waiting_manual
                            }
                        )
                    )
                    OrderLine(state)
                    // The error card appears only while waiting and only when state.error is not
                    // null. It sits below the order line.
                    state.error?.let { ErrorCard(it) }
                    // The reopen button appears only when a URL is known, which matches the text
                    // chosen above. The Spacer adds 8dp on top of the column's 16dp spacing.
                    state.paymentUrl?.let {
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = actions.onOpenPaymentPage,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(stringResource(R.string.payment_open_again))
                        }
                    }
                }
                // Once paid, the only button leads home.
                PaymentPhase.PAID -> {
                    Icon(
                        Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        tint = MaterialTheme.colorScheme.secondary
                    )
                    Title(stringResource(R.string.payment_paid_title))
                    Body(stringResource(R.string.payment_paid_text))
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = actions.onToHome,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                    ) {
                        Text(stringResource(R.string.payment_to_home))
                    }
                }
                // When payment fails, retry is the filled primary button and going home is the
                // outlined secondary choice.
                PaymentPhase.FAILED -> {
                    Icon(
                        Icons.Outlined.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        tint = MaterialTheme.colorScheme.error
                    )
                    Title(stringResource(R.string.payment_failed_title))
                    Body(stringResource(R.string.payment_failed_text))
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = actions.onTryAgain,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                    ) {
                        Text(stringResource(R.string.payment_try_again))
                    }
                    OutlinedButton(
                        onClick = actions.onToHome,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.payment_to_home))
                    }
                }
            }
        }
    }
}

/**
 * Shows a centered heading in the headlineSmall style, shared by all three phases.
 */
@Composable
private fun Title(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.headlineSmall,
        textAlign = TextAlign.Center
    )
}

/**
 * Shows centered body text in the muted onSurfaceVariant color, so it reads as secondary to the
 * heading.
 */
@Composable
private fun Body(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun OrderLine(state: PaymentUiState) {
    // With no order the function returns before drawing anything, and the waiting screen just
    // leaves out the summary line.
    val order = state.order ?: return
    // Without a product name, show the start of the order id instead
    val title = state.productName ?: order.id.take(8)
    // The payment_order string takes two format arguments, the title and then the formatted
    // amount. For example, an id of "a1b2c3d4e5f6" with no product name gives the title
    // "a1b2c3d4". An id shorter than eight characters is used whole.
    Text(
        text = stringResource(
            R.string.payment_order,
            title,
            formatMoney(order.amount, order.currency)
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
