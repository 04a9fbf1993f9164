package gr.peldero.hellas.call

import kotlinx.coroutines.flow.MutableStateFlow

/** Κωδικός πρόσκλησης από σύνδεσμο που έφτασε ενώ τρέχει η εφαρμογή· null = κανένας. */
object InviteBus {
  val code = MutableStateFlow<String?>(null)
}
