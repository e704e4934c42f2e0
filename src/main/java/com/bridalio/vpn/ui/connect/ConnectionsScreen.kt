/*
 * Shows a VPN location chooser: a card with the current location opens a bottom sheet that lists
 * servers under a recommended section and in collapsible, searchable country groups.
 * ConnectionsPanel owns the state. It loads choices from VpnApi, tracks loading, error and
 * switching flags, and combines them with VpnController's state to decide when picking is allowed.
 * Choosing a location fetches a config from the API and passes it to VpnController with the
 * permission launcher, then reloads the list so the current flag moves. Latency labels show a dash
 * once stale, and rememberNow recomposes at each expiry so this happens on time.
 */
package com.bridalio.vpn.ui.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bridalio.vpn.data.api.ConnectionChoice
import com.bridalio.vpn.data.api.VpnApi
import com.bridalio.vpn.domain.PROBE_TTL_SECONDS
import com.bridalio.vpn.domain.LocationList
import com.bridalio.vpn.domain.address
import com.bridalio.vpn.domain.countryCode
import com.bridalio.vpn.domain.countryFlag
import com.bridalio.vpn.domain.countryName
import com.bridalio.vpn.domain.freshLatency
import com.bridalio.vpn.container
import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import java.time.Instant
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Full-screen wrapper that adds system-bar insets and a back button above the shared
 * ConnectionsPanel.
 */
@Composable
fun ConnectionsScreen(onBack: () -> Unit) = Column(
	modifier = Modifier
		.statusBarsPadding()
		.navigationBarsPadding()
		.padding(16.dp),
) {
	TextButton(onBack) { Text("Назад") }
	ConnectionsPanel()
}

// Re-samples the clock each time one of the shown latencies stops being fresh.
@Composable
private fun rememberNow(choices: List<ConnectionChoice>): Instant {
	// Keyed on choices, so a new list resets the sampled clock and restarts the timer below.
	val now = remember(choices) { mutableStateOf(Instant.now()) }
	// Only choices with a currently fresh latency get an expiry, set at latencyCheckedAt plus
	// seven minutes. The expiries are deduplicated and sorted so the delays run in sequence. For
	// example, a latency checked three minutes ago waits about four minutes and 1 ms. The extra
	// millisecond lands strictly past the expiry, and maxOf clamps expiries already passed to
	// zero.
	LaunchedEffect(choices) {
		choices.mapNotNull { choice ->
			if (choice.freshLatency(now.value) == null) null
			else Instant.parse(choice.latencyCheckedAt).plusSeconds(PROBE_TTL_SECONDS)
		}.distinct().sorted().forEach { expiration ->
			delay(maxOf(
				expiration.toEpochMilli() - System.currentTimeMillis() + 1,
				0,
			))
			// Writing the state recomposes every reader, so each Ping re-evaluates freshness
			// against the new time.
			now.value = Instant.now()
		}
	}
	// Reading now.value here subscribes the caller to the updates made by the effect.
	return now.value
}

/**
 * Tappable summary card for the selected location. A null choice shows a globe and either a
 * loading or a prompt text.
 */
@Composable
fun SelectedLocation(
	choice: ConnectionChoice?,
	loading: Boolean,
	onClick: () -> Unit,
) = Surface(
	Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick),
	RoundedCornerShape(20.dp),
	MaterialTheme.colorScheme.surfaceContainer,
) {
	Row(
		Modifier.padding(18.dp),
		horizontalArrangement = Arrangement.spacedBy(12.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// Falls back to a globe whenever no flag can be derived from the country.
		Text(countryFlag(countryCode(choice?.country)) ?: "🌐", style = MaterialTheme.typography.headlineSmall)
		Column(Modifier.weight(1f)) {
			Text("Локация", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
			// Shows the country name when a choice exists; otherwise shows the loading text only
			// while a load is running.
			Text(
				choice?.let { countryName(it.country) }
					?: if (loading) "Загрузка…" else "Выбрать локацию",
				style = MaterialTheme.typography.titleMedium,
			)
			choice?.let { Text(it.address, style = MaterialTheme.typography.bodySmall) }
		}
		// A one-element list gives this card its own expiry timer, independent of the picker's.
		choice?.let { Ping(it, rememberNow(listOf(it))) }
		Icon(Icons.Outlined.ExpandMore, null)
	}
}

@Composable
private fun Ping(choice: ConnectionChoice, now: Instant) {
	// A null result, meaning a stale or missing measurement, renders as a muted dash instead of a
	// number.
	val latency = choice.freshLatency(now)
	// Latency is rounded to whole milliseconds, so 41.6 shows as "42 мс".
	Text(
		text = latency?.let { "${it.roundToLong()} мс" } ?: "—",
		color = if (latency != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
		style = MaterialTheme.typography.labelLarge,
	)
}

/**
 * One server row. The current choice gets the primary container color and a check mark, and
 * enabled false blocks taps while the row still renders.
 */
@Composable
internal fun LocationRow(
	choice: ConnectionChoice,
	enabled: Boolean,
	now: Instant,
	onClick: () -> Unit,
) = Surface(
	Modifier.fillMaxWidth().clickable(enabled, role = Role.Button, onClick = onClick),
	RoundedCornerShape(12.dp),
	if (choice.current) MaterialTheme.colorScheme.primaryContainer
	else MaterialTheme.colorScheme.surfaceContainer,
) {
	Row(
		Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
		horizontalArrangement = Arrangement.spacedBy(12.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(countryFlag(countryCode(choice.country)) ?: "🌐", style = MaterialTheme.typography.titleLarge)
		Column(Modifier.weight(1f)) {
			Text(countryName(choice.country), style = MaterialTheme.typography.titleSmall)
			Text(choice.address, style = MaterialTheme.typography.bodyMedium)
		}
		if (choice.current) Icon(Icons.Outlined.Check, "Выбрано", Modifier.size(18.dp))
		Ping(choice, now)
	}
}

/**
 * The outer mutableStateOf holds the search query, and rememberSaveable keeps it across
 * configuration changes. Inside the with block, value is that query.
 */
@Composable
fun LocationPicker(
	choices: List<ConnectionChoice>,
	loading: Boolean,
	enabled: Boolean,
	message: String?,
	refresh: () -> Unit,
	select: (ConnectionChoice) -> Unit,
) = with(rememberSaveable { mutableStateOf("") }) {
	// Keyed on the query, so any edit to the search clears the manual expand and collapse choices.
	val expanded = remember(value) { mutableStateMapOf<String, Boolean>() }
	val now = rememberNow(choices)
	// LocationList splits the choices by query and time into the recommended list and the
	// per-country groups rendered below.
	val list = LocationList(choices, value, now)
	Column(
		Modifier.fillMaxWidth().fillMaxHeight(.9f).imePadding().padding(horizontal = 16.dp),
	) {
		Row(verticalAlignment = Alignment.CenterVertically) {
			Text("Локации", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
			IconButton(refresh, enabled = enabled && !loading) { Icon(Icons.Outlined.Refresh, "Обновить") }
		}
		OutlinedTextField(
			value = value,
			onValueChange = { this@with.value = it },
			modifier = Modifier.fillMaxWidth(),
			label = { Text("Поиск") },
			leadingIcon = { Icon(Icons.Outlined.Search, null) },
			singleLine = true,
		)
		// The bar also shows while a connection is busy, because enabled is false then.
		if (loading || !enabled) LinearProgressIndicator(Modifier.fillMaxWidth())
		message?.let {
			Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error)
		}
		LazyColumn(
			contentPadding = PaddingValues(bottom = 20.dp),
			verticalArrangement = Arrangement.spacedBy(4.dp),
		) {
			if (list.fastest.isNotEmpty()) item { SectionTitle("Рекомендуемые") }
			// The "fast:" prefix keeps lazy keys unique when a recommended server also appears in
			// its country group.
			items(list.fastest, key = { "fast:${it.id}" }) { choice ->
				LocationRow(choice, enabled && !loading, now) { select(choice) }
			}
			if (list.countries.isNotEmpty()) item { SectionTitle("Все локации") }
			list.countries.forEach { (country, countryChoices) ->
				val open = expanded[country] ?: value.isNotBlank()
				item(key = "country:$country") {
					Row(
						Modifier
							.fillMaxWidth()
							.clickable(role = Role.Button) { expanded[country] = !open }
							.padding(horizontal = 8.dp, vertical = 13.dp),
						horizontalArrangement = Arrangement.spacedBy(12.dp),
						verticalAlignment = Alignment.CenterVertically,
					) {
						// The group is entered only when it has choices, so first() takes the flag
						// from its first server.
						Text(countryFlag(countryCode(countryChoices.first().country)) ?: "🌐")
						Text(country, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
						Text("${countryChoices.size} IP", style = MaterialTheme.typography.labelMedium)
						Icon(
							if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
							if (open) "Свернуть" else "Раскрыть",
						)
					}
				}
				if (open) items(countryChoices, key = { it.id }) { choice ->
					LocationRow(choice, enabled && !loading, now) { select(choice) }
				}
			}
			// The empty-state text is suppressed while loading or when an error message already
			// explains the empty list.
			if (list.countries.isEmpty() && !loading && message == null) item {
				Text(
					if (value.isBlank()) "Нет доступных локаций" else "Ничего не найдено",
					Modifier.padding(vertical = 16.dp),
				)
			}
		}
	}
}

@Composable
internal fun SectionTitle(text: String) = Text(
	text,
	Modifier.padding(top = 18.dp, bottom = 4.dp),
	color = MaterialTheme.colorScheme.primary,
	style = MaterialTheme.typography.titleMedium,
)

// Loads at most 150 choices. Cancellation is rethrown so a leaving composition is not reported
// as a network error, and finally always clears loading.
internal suspend fun refreshPanel(
	api: VpnApi,
	loading: MutableState<Boolean>,
	choices: MutableState<List<ConnectionChoice>>,
	error: MutableState<String?>,
) {
	loading.value = true
	try {
		choices.value = api.connections().items.take(150)
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		error.value = "Не удалось загрузить локации. Проверьте интернет и обновите список."
	} finally {
		loading.value = false
	}
}

/**
 * Stateful host for the card and the picker sheet. onBusy reports location switches to the parent,
 * and externalBusy lets the parent block picking as well.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionsPanel(
	onChanged: () -> Unit = {},
	onBusy: (Boolean) -> Unit = {},
	externalBusy: Boolean = false,
	api: VpnApi = LocalContext.current.container.apis.current.vpn, ) {
	val context = LocalContext.current
	val scope = rememberCoroutineScope()
	val vpnState by VpnController.state.collectAsStateWithLifecycle()
	val choices = remember { mutableStateOf(emptyList<ConnectionChoice>()) }
	val picker = rememberSaveable { mutableStateOf(false) }
	val loading = remember { mutableStateOf(false) }
	val switchingLocation = remember { mutableStateOf(false) }
	val error = remember { mutableStateOf<String?>(null) }
	// The callback runs when the system VPN permission dialog is refused and turns that into an
	// inline error.
	val connect = rememberVpnConnector {
		error.value = "Для подключения разрешите VPN в системном окне."
	}
	suspend fun refresh() = refreshPanel(api, loading, choices, error)
	LaunchedEffect(Unit) { refresh() }
	// Leaving composition reports not busy, so the parent is not stuck after a switch is
	// interrupted.
	DisposableEffect(Unit) { onDispose { onBusy(false) } }
	// Picking is blocked during our own switch, during the parent's work, or while the VPN is
	// still connecting.
	val connectionBusy = switchingLocation.value || externalBusy || vpnState is VpnState.Connecting
	val current = choices.value.firstOrNull { it.current }
	SelectedLocation(current, loading.value) {
		picker.value = true
		// Opening the picker also refreshes the list, so the current flag and latencies are up to
		// date, unless a load or a switch is already running.
		if (!loading.value && !connectionBusy) scope.launch { refresh() }
	}
	// While the sheet is open, the error appears inside it as message, so it is not shown twice.
	if (!picker.value) error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
	if (picker.value) {
		val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
		ModalBottomSheet(
			onDismissRequest = { picker.value = false },
			sheetState = sheet,
		) {
			LocationPicker(
				choices = choices.value,
				loading = loading.value,
				enabled = !connectionBusy,
				message = error.value,
				refresh = { scope.launch { refresh() } },
				select = { choice ->
					if (!connectionBusy && !loading.value && !switchingLocation.value) {
						// Re-picking the already connected location only closes the sheet.
						if (choice.current && vpnState is VpnState.Connected) picker.value = false
						else {
							switchingLocation.value = true
							onBusy(true)
							error.value = null
							scope.launch {
								// Selects the location, reconnects through the connector and
								// reloads the list so the current marker follows the selection.
								connectChoice(
									context, choice, connect, onChanged, onBusy, api,
									choices, error, picker, loading, switchingLocation,
								)
							}
						}
					}
				},
			)
		}
	}
}
