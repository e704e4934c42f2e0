package com.bridalio.vpn

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.bridalio.vpn.stubs.UpdateStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the real VpnApp and MainActivity on the Robolectric host against the stand-ins,
 * prints the text of the first screen and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandInsRule is the outer rule, so its reset runs before the compose rule launches the
     * activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(compose)

    @Test
    fun start() {
        // The test fails after 10 seconds if no update check arrives, because that count is the
        // sign the startup check ran.
        compose.waitUntil(10_000) { UpdateStandIn.checks > 0 }
        compose.waitForIdle()
        // The unmerged tree keeps each text node separate, and a node's Text is a list, hence the
        // flatMap.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("First screen:\n" + texts.joinToString("\n") { "  $it" })
        println("Update server asked: ${UpdateStandIn.checks} time(s)")
        // The target directory must already exist relative to the working directory, or opening
        // the stream throws.
        File("target/start.png").outputStream().use {
            // PNG is lossless, so the quality value 100 has no effect.
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: target/start.png")
    }
}
