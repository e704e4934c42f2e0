/*
 * Bundles the auth and VPN services with their shared base URL.
 */
package com.bridalio.vpn.data.api

class Apis(val auth: AuthApi, val vpn: VpnApi, val baseUrl: String)
