package gr.peldero.hellas.ui.screens

/** Why the voicemail prompt is being shown. */

enum class VmReason { NO_ANSWER, UNAVAILABLE }
