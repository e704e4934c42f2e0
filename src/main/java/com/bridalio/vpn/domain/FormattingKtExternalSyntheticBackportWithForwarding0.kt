/*
 * An empty internal class that only its own code could construct.
 */
package com.bridalio.vpn.domain

internal class FormattingKtExternalSyntheticBackportWithForwarding0 private constructor()
