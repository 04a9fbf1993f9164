/*
 * Collects Hellas events and passes each conference event to the call legs, together with the
 * engine held at that moment; every other event is dropped.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState

import gr.peldero.hellas.call.P2PCallEngine
import gr.peldero.hellas.p2p.Hellas

import kotlinx.coroutines.flow.FlowCollector

/** Forwards conference events to the call legs. */
class ConfEventCollector(private val legs: CallLegs, private val engine: MutableState<P2PCallEngine?>) : FlowCollector<Hellas.Event> {
    override suspend fun emit(ev: Hellas.Event) { if (ev is Hellas.Event.Conf) legs.onConf(engine.value, ev) }
}
