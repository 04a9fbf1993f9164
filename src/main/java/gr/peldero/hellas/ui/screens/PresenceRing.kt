package gr.peldero.hellas.ui.screens

/** Presence states a ring can show. */
enum class PresenceRing { Online, Typing, Offline, Connecting }
