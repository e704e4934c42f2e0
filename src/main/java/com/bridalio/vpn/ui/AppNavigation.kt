/*
 * Builds the app's top-level Compose UI. It shows the login flow while no tokens are stored and
 * the navigation graph once they exist. Each destination gets a view model built from the app
 * container, feeds that model's lifecycle-collected `uiState` into its screen, and turns screen
 * actions into navigation, VPN, clipboard or browser calls. The home and link-test screens both
 * read the shared `VpnController.state` flow. Home also keeps local `mainConnecting` and
 * `switching` flags that block overlapping connect attempts. The payment flow always navigates
 * first and then opens the external payment page.
 */
package com.bridalio.vpn.ui

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import androidx.navigation.NavHostController
import com.bridalio.vpn.BuildConfig
import com.bridalio.vpn.R
import com.bridalio.vpn.container
import com.bridalio.vpn.ui.account.AccountActions
import com.bridalio.vpn.ui.account.AccountScreen
import com.bridalio.vpn.ui.account.AccountViewModel
import com.bridalio.vpn.ui.common.QrDialog
import com.bridalio.vpn.ui.connect.ConnectionsPanel
import com.bridalio.vpn.ui.connect.ConnectionsScreen
import com.bridalio.vpn.ui.connect.LinkTestActions
import com.bridalio.vpn.ui.connect.LinkTestScreen
import com.bridalio.vpn.ui.connect.openIpCheck
import com.bridalio.vpn.ui.connect.rememberVpnConnector
import com.bridalio.vpn.ui.home.HomeActions
import com.bridalio.vpn.ui.home.HomeScreen
import com.bridalio.vpn.ui.home.HomeViewModel
import com.bridalio.vpn.ui.login.LoginScreen
import com.bridalio.vpn.ui.login.LoginViewModel
import com.bridalio.vpn.ui.payment.PaymentActions
import com.bridalio.vpn.ui.payment.PaymentScreen
import com.bridalio.vpn.ui.payment.PaymentViewModel
import com.bridalio.vpn.ui.plans.PlansActions
import com.bridalio.vpn.ui.plans.PlansScreen
import com.bridalio.vpn.ui.plans.PlansViewModel
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.vpn.ConnectionHandoff
import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Корень приложения: без токенов — экран входа, иначе — граф экранов.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val container = context.container
    // The tokens flow is collected only while the lifecycle is at least started. When it changes
    // from null to a value, the `if` below recomposes into `MainNavHost`, so a successful login
    // needs no explicit navigation call.
    val tokens by container.tokenStore.tokens.collectAsStateWithLifecycle()

    if (tokens == null) LoginRoute() else MainNavHost()
}

@Composable
private fun LoginRoute() {
    val container = LocalContext.current.container
    // The factory lambda runs only when the current ViewModelStoreOwner has no `LoginViewModel`
    // yet, so later recompositions reuse the instance and the container values it captured first.
    val vm: LoginViewModel = viewModel {
        LoginViewModel(container.auth, container.apis, container.serverSettings)
    }
    val state by vm.uiState.collectAsStateWithLifecycle()
    LoginScreen(
        state = state,
        onEmail = vm::onEmail,
        onPassword = vm::onPassword,
        onServer = vm::onServer,
        onSubmit = vm::submit,
        onToggleMode = vm::toggleMode,
    )
}

@Composable
private fun MainNavHost(nav: NavHostController = rememberNavController()) {
    // `HomeRoute` is the start destination, so it stays at the bottom of the back stack, and the
    // `popUpTo(HomeRoute)` calls below trim the stack back to it.
    NavHost(navController = nav, startDestination = HomeRoute) {
        composable<HomeRoute> {
            // Navigation to the payment screen happens before the external page opens. When the
            // user returns from the browser, the payment screen is already on top.
            HomeRouteContent(
                onConnections = { nav.navigate(ConnectionsRoute) },
                onChoosePlan = { nav.navigate(PlansRoute) },
                onAccount = { nav.navigate(AccountRoute) },
                onContinuePayment = { orderId, url ->
                    // Переход на экран оплаты и открытие страницы оплаты, если есть ссылка.
                    nav.navigate(PaymentRoute(orderId))
                    if (url != null) openPaymentPage(nav.context, url)
                },
            )
        }
        composable<ConnectionsRoute> {
            ConnectionsScreen(onBack = { nav.popBackStack() })
        }
        composable<PlansRoute> {
            // Because of `popUpTo(HomeRoute)` when opening payment, a stack of Home→Plans becomes
            // Home→Payment. Back from payment then returns to Home, not to the plan list.
            PlansRouteContent(
                onBack = { nav.popBackStack() },
                onOpenPayment = { orderId, url ->
                    nav.navigate(PaymentRoute(orderId)) { popUpTo(HomeRoute) }
                    if (url != null) openPaymentPage(nav.context, url)
                },
            )
        }
        composable<PaymentRoute> { entry ->
            val route = entry.toRoute<PaymentRoute>()
            // `onToHome` pops down to Home but keeps it (inclusive = false). `onTryAgain` pushes
            // Plans while popping to Home, so Home→Payment becomes Home→Plans.
            PaymentRouteContent(
                orderId = route.orderId,
                onBack = { nav.popBackStack() },
                onToHome = { nav.popBackStack(HomeRoute, inclusive = false) },
                onTryAgain = { nav.navigate(PlansRoute) { popUpTo(HomeRoute) } },
            )
        }
        composable<AccountRoute> {
            // The link test screen is pushed above Account, so its back action returns to Account.
            AccountRouteContent(onBack = { nav.popBackStack() }, onLinkTest = { nav.navigate(LinkTestRoute) })
        }
        composable<LinkTestRoute> {
            LinkTestRouteContent(onBack = { nav.popBackStack() })
        }
    }
}

@Composable
private fun HomeRouteContent(
    onConnections: () -> Unit,
    onChoosePlan: () -> Unit,
    onAccount: () -> Unit,
    onContinuePayment: (orderId: String, paymentUrl: String?) -> Unit,
) {
    val context = LocalContext.current
    val container = context.container
    // The view model receives the VPN, shop and pending-payment services from the container at
    // first creation.
    val vm: HomeViewModel = viewModel { HomeViewModel(container.vpn, container.shop, container.pendingPayments) }
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Старт и остановка VM вместе с жизненным циклом экрана.
    LifecycleStartEffect(vm) {
        vm.onStart()
        onStopOrDispose { vm.onStop() }
    }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Snackbars launch in the composition scope, so they are cancelled when this screen leaves
    // composition.
    fun toast(text: String) {
        scope.launch { snackbar.showSnackbar(text) }
    }

    // `showQr` survives configuration changes and state restoration, while `copyOptions` uses
    // plain `remember` and resets to false on recreation.
    var showQr by rememberSaveable { mutableStateOf(false) }
    var copyOptions by remember { mutableStateOf(false) }
    // Список установленных клиентов обновляется при каждом старте экрана.
    var clients by remember { mutableStateOf(ConnectionHandoff.installedClients(context)) }
    // Re-querying on every ON_START picks up a client the user installed in another app before
    // returning here.
    LifecycleStartEffect(Unit) {
        clients = ConnectionHandoff.installedClients(context)
        onStopOrDispose { }
    }

    // `switching` is set only through the callback passed to `ConnectionsPanel`, and it blocks the
    // main connect button while true.
    var switching by remember { mutableStateOf(false) }
    // Пока идёт подключение, повторный коннект заблокирован.
    val mainConnectingState = remember { mutableStateOf(false) }
    var mainConnecting by mainConnectingState
    val connectJob = remember { mutableStateOf<Job?>(null) }

    // Unless the home state is `HomeState.Active`, `subscription` and `firstConfig` are null, and
    // the copy, import and QR actions below then do nothing.
    val active = state.home as? HomeState.Active
    val subscription = active?.access?.subscriptionUrl
    val firstConfig = active?.access?.configs?.firstOrNull()?.url

    val profileName = stringResource(R.string.app_name)
    val copiedMsg = stringResource(R.string.copied)
    val permDeniedMsg = stringResource(R.string.vpn_permission_denied)
    val vpnState by VpnController.state.collectAsStateWithLifecycle()
    // Remembered by scope and message, so `rememberVpnConnector` gets the same lambda instance
    // across recompositions unless one of those changes.
    val onPermDenied = remember(scope, permDeniedMsg) {
        { toast(permDeniedMsg) }
    }
    val connectVpn = rememberVpnConnector(onPermissionDenied = onPermDenied)

    // Confirm runs `copyPairingLink` in a coroutine. The dismiss button copies the current
    // subscription directly. Tapping outside only closes the dialog and copies nothing.
    if (copyOptions) {
        AlertDialog(
            onDismissRequest = { copyOptions = false },
            title = { Text("Ссылка подключения") },
            text = {
                Text(
                    "Подписка — живая ссылка, родной клиент подтянет серверы сам. " +
                        "Сырой VLESS запечётся как есть, если сервер сменится — нужен перезаход.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    copyOptions = false
                    scope.launch { copyPairingLink(container, context, profileName, scope, snackbar) }
                }) { Text("Обновить серверы") }
            },
            dismissButton = {
                TextButton(onClick = {
                    copyOptions = false
                    subscription?.let {
                        // Copies only when `subscription` is non-null. With no active access, the
                        // button just closes the dialog.
                        ConnectionHandoff.copySecret(context, profileName, it)
                        scope.launch { snackbar.showSnackbar(copiedMsg) }
                    }
                }) { Text("Подписка") }
            },
        )
    }

    HomeScreen(
        state = state,
        installedClients = clients,
        actions = HomeActions(
            onConnections = onConnections,
            onAccount = onAccount,
            onChoosePlan = onChoosePlan,
            onRetry = vm::retry,
            onContinuePayment = {
                state.pendingPayment?.let { onContinuePayment(it.orderId, it.paymentUrl) }
            },
            onVpnConnect = {
                // Не начинать подключение, пока идёт другое подключение или смена сервера.
                if (!mainConnecting && !switching) {
                    // The flag is set synchronously before launching, so a second tap handled
                    // before the coroutine starts already sees true and is ignored.
                    mainConnecting = true
                    // The job is stored so that `onVpnDisconnect` can cancel a connect still in
                    // progress. It then clears the flag before calling `VpnController.disconnect`.
                    connectJob.value = scope.launch {
                        // `ConnectVpnCoroutine` is constructed with the connector, scope, snackbar
                        // and flag holder, then invoked as a function inside the launched
                        // coroutine.
                        ConnectVpnCoroutine(container, connectVpn, scope, snackbar, mainConnectingState)()
                    }
                }
            },
            onVpnDisconnect = {
                connectJob.value?.cancel()
                mainConnecting = false
                VpnController.disconnect(context)
            },
            onCheckIp = { context.openIpCheck() },
            onImport = { client ->
                // Импорт подписки прямым intent; если клиента нет — ссылка в буфере для ручного импорта.
                subscription?.let { sub ->
                    try {
                        // `ActivityNotFoundException` means no app handles the intent.
                        // `SecurityException` means the target refused to start. Both branches
                        // copy the subscription to the clipboard and explain the manual route,
                        // instead of crashing.
                        context.startActivity(client.importIntent(sub, profileName))
                    } catch (_: ActivityNotFoundException) {
                        // Клиента нет → ссылка в буфер + понятное сообщение, не крэш.
                        ConnectionHandoff.copySecret(context, profileName, sub)
                        scope.launch {
                            snackbar.showSnackbar(
                                "${context.getString(client.title)} не найден. Ссылка подписки " +
                                    "скопирована — установите клиент и добавьте её из буфера обмена.",
                            )
                        }
                    } catch (_: SecurityException) {
                        ConnectionHandoff.copySecret(context, profileName, sub)
                        scope.launch {
                            snackbar.showSnackbar(
                                "Не удалось открыть ${context.getString(client.title)}. Ссылка " +
                                    "скопирована — добавьте её вручную в клиенте.",
                            )
                        }
                    }
                }
            },
            onShowQr = { showQr = true },
            onCopySubscription = { copyOptions = true },
            onCopyConfig = {
                firstConfig?.let {
                    ConnectionHandoff.copySecret(context, profileName, it)
                    scope.launch { snackbar.showSnackbar(copiedMsg) }
                }
            },
        ),
        vpnState = if (mainConnecting && vpnState !is VpnState.Connected) {
            // While a main connect is in progress, the screen shows Connecting unless the
            // controller already reports Connected. For example, a Disconnected state during the
            // permission prompt is shown as Connecting until either the controller reaches
            // Connected or the flag is cleared.
            VpnState.Connecting
        } else {
            vpnState
        },
        snackbar = snackbar,
        connections = {
            ConnectionsPanel(vm::retry, { switching = it }, mainConnecting)
        },
        connectionBusy = switching,
    )

    // The QR code prefers the subscription link over the first config. If both are null, no dialog
    // appears even when `showQr` is true.
    val qrContent = subscription ?: firstConfig
    if (showQr && qrContent != null) {
        QrDialog(content = qrContent, onDismiss = { showQr = false })
    }
}

@Composable
private fun PlansRouteContent(
    onBack: () -> Unit,
    onOpenPayment: (orderId: String, paymentUrl: String?) -> Unit,
) {
    val context = LocalContext.current
    val container = context.container
    val vm: PlansViewModel = viewModel { PlansViewModel(container.shop, container.pendingPayments) }
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Events are collected for as long as this screen is composed.
    LaunchedEffect(vm) {
        // The effect restarts only when `vm` changes, so the `onOpenPayment` callback captured at
        // first launch is the one the collector forwards payment events to.
        vm.events.collect(PlansOpenPaymentCollector(onOpenPayment))
    }
    PlansScreen(
        state = state,
        actions = PlansActions(
            onBack = onBack,
            onRetry = vm::load,
            onSelectProduct = vm::selectProduct,
            onSelectMethod = vm::selectMethod,
            onPay = vm::pay,
            onContinuePending = vm::continuePending,
            onCreateNew = vm::createNewDespitePending,
            onDismissPending = vm::dismissPending,
        ),
    )
}

@Composable
private fun PaymentRouteContent(
    orderId: String,
    onBack: () -> Unit,
    onToHome: () -> Unit,
    onTryAgain: () -> Unit,
) {
    val context = LocalContext.current
    val container = context.container
    // Keying by `orderId` gives each order its own `PaymentViewModel` in the same
    // ViewModelStoreOwner, instead of reusing one built for a different order.
    val vm: PaymentViewModel = viewModel(key = orderId) {
        PaymentViewModel(orderId, container.shop, container.pendingPayments)
    }
    // Same start/stop pairing as on the home screen: started at ON_START, stopped at ON_STOP or on
    // disposal.
    LifecycleStartEffect(vm) {
        vm.onStart()
        onStopOrDispose { vm.onStop() }
    }
    val state by vm.uiState.collectAsStateWithLifecycle()
    // `onOpenPaymentPage` reads `state` when tapped, so it uses the latest `paymentUrl`. If that
    // URL is null, the tap does nothing.
    PaymentScreen(
        state = state,
        actions = PaymentActions(
            onBack = onBack,
            onOpenPaymentPage = {
                state.paymentUrl?.let { openPaymentPage(context, it) }
            },
            onToHome = onToHome,
            onTryAgain = onTryAgain,
        ),
    )
}

@Composable
private fun AccountRouteContent(onBack: () -> Unit, onLinkTest: () -> Unit) {
    val context = LocalContext.current
    val container = context.container
    val vm: AccountViewModel = viewModel { AccountViewModel(container.auth, container.vpn) }
    val state by vm.uiState.collectAsStateWithLifecycle()
    // The version name comes from the generated `BuildConfig`, and each rotate step maps
    // one-to-one onto a view model method.
    AccountScreen(
        state = state,
        versionName = BuildConfig.VERSION_NAME,
        actions = AccountActions(
            onBack = onBack,
            onRotate = vm::askRotate,
            onConfirmRotate = vm::rotate,
            onDismissRotate = vm::dismissRotate,
            // Сначала отключить VPN, затем выйти из аккаунта.
            onLogout = {
                VpnController.disconnect(context)
                vm.logout()
            },
            onLinkTest = onLinkTest,
        ),
    )
}

@Composable
private fun LinkTestRouteContent(onBack: () -> Unit) {
    val context = LocalContext.current
    // `serverSettings` is nullable here. When it is null, the link starts empty and edits are kept
    // only in saveable state.
    val settings = context.container.serverSettings
    // The last tested link is shown again when the screen opens.
    var link by rememberSaveable { mutableStateOf(settings?.lastTestLink.orEmpty()) }
    val vpnState by VpnController.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val permDeniedMsg = stringResource(R.string.vpn_permission_denied)
    // The trailing lambda is the permission-denied handler, shown as a snackbar on this screen.
    val connectVpn = rememberVpnConnector { scope.launch { snackbar.showSnackbar(permDeniedMsg) } }
    // Every edit, typed or pasted, updates the field and stores the value as the last tested link.
    fun change(value: String) {
        link = value
        settings?.lastTestLink = value
    }
    // Paste takes the first clipboard item coerced to text and leaves the link unchanged when the
    // clip is missing or empty. Connect passes the trimmed link with `null` as the second
    // argument.
    LinkTestScreen(
        link = link,
        vpnState = vpnState,
        snackbar = snackbar,
        actions = LinkTestActions(
            onBack = onBack,
            onLinkChange = ::change,
            onPaste = {
                context.getSystemService(ClipboardManager::class.java)?.primaryClip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)?.coerceToText(context)?.toString()
                    ?.let(::change)
            },
            onConnect = { scope.launch { connectVpn(link.trim(), null) } },
            onDisconnect = { VpnController.disconnect(context) },
            onCheckIp = { context.openIpCheck() },
        ),
    )
}

/**
 * Открыть страницу оплаты в Custom Tab.
 */
private fun openPaymentPage(context: Context, url: String) {
    // Нет обработчика Custom Tab → системный просмотр, без краша.
    val uri = Uri.parse(url)
    // The Custom Tab shows the page title. Only `ActivityNotFoundException` triggers the fallback.
    try {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, uri)
    } catch (_: ActivityNotFoundException) {
        // `runCatching` swallows any failure of the fallback as well, so a URL no app can open is
        // silently ignored.
        runCatching {
            // `FLAG_ACTIVITY_NEW_TASK` lets the intent start from a context that may not be an
            // Activity, such as the `NavController`'s context passed from the nav graph.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
