package com.bridalio.vpn.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bridalio.vpn.R

/**
 * Full-width rounded card; the content is laid out in a padded column, so children can use
 * ColumnScope modifiers such as align.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainer,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content colour follows the container (contentColorFor), e.g. onErrorContainer.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp), content = content)
    }
}

/**
 * Error message in error colours, with the request id when known and a retry button when
 * [onRetry] is given.
 */
@Composable
fun ErrorCard(error: UiError, onRetry: (() -> Unit)? = null) {
    AppCard(containerColor = MaterialTheme.colorScheme.errorContainer) {
        Text(error.text(), style = MaterialTheme.typography.bodyMedium)
        error.requestId?.let {
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.request_id, it), style = MaterialTheme.typography.bodySmall)
        }
        if (onRetry != null) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onRetry, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.action_retry))
            }
        }
    }
}

/** Full-size box with a centred spinner, for the first load of a screen. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
