/*
 * Six named states, declared in order from ASK to SENT, plus ERROR.
 */
package gr.peldero.hellas.ui.screens

enum class VmPhase { ASK, RECORDING, REVIEW, SENDING, SENT, ERROR }
