package com.bridalio.vpn.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bridalio.vpn.data.PendingPaymentStore
import com.bridalio.vpn.data.ShopRepository
import com.bridalio.vpn.data.VpnRepository
import com.bridalio.vpn.data.api.OrderStatus
import com.bridalio.vpn.domain.HomeState
import com.bridalio.vpn.domain.Polling
import com.bridalio.vpn.ui.common.toUiError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Polls the home state and exposes one [HomeUiState].
 *
 * Cadence comes from [Polling.homeInterval]. It also reconciles a pending
 * payment: on each start it fetches the stored order and clears the persisted
 * pending record once the order is no longer CREATED/PENDING_PAYMENT.
 */
class HomeViewModel(
  private val vpn: VpnRepository,
  private val shop: ShopRepository,
  private val pendingPayments: PendingPaymentStore,
  private val timeSource: TimeSource = TimeSource.Monotonic,
) : ViewModel() {

  private val _uiState = MutableStateFlow(HomeUiState(pendingPayment = pendingPayments.pending.value))
  val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

  private var pollJob: Job? = null
  private var preparingSince: TimeMark? = null

  /** Screen became visible: reconcile any pending order, then poll until stopped. */
  fun onStart() {
    // onStart may run on every visibility change, and this guard keeps it to one loop.
    if (pollJob?.isActive == true) return
    pollJob = viewModelScope.launch {
      reconcilePendingPayment()
      pollLoop()
    }
  }

  /** Screen left the foreground: polling pauses. */
  fun onStop() {
    pollJob?.cancel()
    pollJob = null
  }

  /** Restarts polling, showing the loading state and clearing the error. */
  fun retry() {
    // Cancel first, because onStart returns early while a job is still active.
    onStop()
    _uiState.update { it.copy(loading = true, error = null) }
    onStart()
  }

  private suspend fun pollLoop() {
    while (true) {
      // A null delay ends the loop and the job completes, so a later onStart sees it inactive and
      // launches a fresh loop.
      val delay = refreshOnce() ?: return // null = polling stops
      kotlinx.coroutines.delay(delay)
    }
  }

  /**
   * Fetches home state once and maps it to the next delay, or null when
   * polling must stop. On errors the last snapshot is kept and polling goes on
   * only if that snapshot was PREPARING or ACTIVE.
   */
  private suspend fun refreshOnce(): Duration? {
    return try {
      val home = vpn.homeState()
      val preparingFor = trackPreparing(home)
      _uiState.update {
        it.copy(
          home = home,
          loading = false,
          error = null,
          preparingSlow = preparingFor >= 2.minutes,
        )
      }
      Polling.homeInterval(home, preparingFor)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Read before the update so the decision uses the last successful snapshot, which stays
      // shown alongside the error.
      val last = _uiState.value.home
      _uiState.update { it.copy(loading = false, error = e.toUiError()) }
      // keep polling a preparing or active subscription; stop otherwise
      if (last is HomeState.Preparing || last is HomeState.Active) 15.seconds else null
    }
  }

  /** Time spent in PREPARING, reset on any other state. */
  private fun trackPreparing(home: HomeState): Duration {
    if (home !is HomeState.Preparing) {
      preparingSince = null
      return Duration.ZERO
    }
    // The mark is taken on the first PREPARING snapshot and kept across polls. First seen at 0s
    // and polled again at 130s gives 130s, which sets preparingSlow.
    val since = preparingSince ?: timeSource.markNow().also { preparingSince = it }
    return since.elapsedNow()
  }

  /**
   * Fetches the pending order; once it left CREATED/PENDING_PAYMENT the
   * record is cleared. Failures are ignored here and the record is kept.
   */
  private suspend fun reconcilePendingPayment() {
    val pending = pendingPayments.pending.value ?: return
    // A failed fetch yields null and the pending record is kept.
    val order = runCatching { shop.order(pending.orderId) }.getOrNull()
    if (order != null && order.orderStatus != OrderStatus.CREATED &&
      order.orderStatus != OrderStatus.PENDING_PAYMENT
    ) {
      pendingPayments.clear()
    }
    // Re-read the store so the UI reflects a clear made above.
    _uiState.update { it.copy(pendingPayment = pendingPayments.pending.value) }
  }
}
