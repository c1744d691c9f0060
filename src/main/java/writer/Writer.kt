package writer

/** Writes values, one a line, to [out]. */
class Writer(private val out: java.io.Writer) {
    fun write(values: ArrayList<Any?>) {
        for (value in values) out.write("$value\n")
        out.flush()
    }
}
