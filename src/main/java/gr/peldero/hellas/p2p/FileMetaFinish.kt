package gr.peldero.hellas.p2p

/** Finishes the file named by the metadata via [Hellas.finishFile]. */
class FileMetaFinish(private val peer: String, private val f: Hpp.L4.FileMeta) {
    /**
     * Only the metadata's mid is passed on; other FileMeta fields go unused.
     */
    fun run() { Hellas.finishFile(peer, f.mid) }
}
