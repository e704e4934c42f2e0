package com.bridalio.vpn.ui.connect

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.bridalio.vpn.R

/** Size limits shared by connection widgets. */
object SizeRules {
    object Seal {
        /** Widest the seal gets; callers cap it further by the available width. */
        val maxWidth = 160.dp
    }
}

/**
 * Square seal: the hero picture scaled to fit, with [content] centred over it.
 * The size comes from [modifier]; the height always equals the width.
 */
@Composable
fun SealIndicator(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.spartan_hero),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        content()
    }
}
