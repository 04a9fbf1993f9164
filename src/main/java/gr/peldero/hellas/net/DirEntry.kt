package gr.peldero.hellas.net

/** One directory entry: a number and its name. */
data class DirEntry(val number: String, val name: String)
