/*
 * Holds a replaceable list of domain certificates and looks one up by bare host name. It then
 * turns the matching entry's encoded certificate text into an in-memory byte stream.
 */
package app.domain

import app.codec.decodeToByteArray
import com.syvonix.lib.applet.db.entity.DomainCrt
import java.io.ByteArrayInputStream
import java.io.InputStream

class DomainCrtStore {

    private var crtList: List<DomainCrt>? = null

    fun setCrtList(crtList: List<DomainCrt>?) {
        this.crtList = crtList
    }

    fun findCrtByDomain(domain: String?): DomainCrt? {
        if (domain.isNullOrBlank()) {
            return null
        }

        val list = crtList ?: return null

        return list.firstOrNull {
            it.domain
                .removePrefix("http://")
                .removePrefix("https://")
                .substringBefore("/")
                .substringBefore(":")
                .substringBefore("：") ==
                domain
        }
    }

    fun openCrtStream(domainCrt: DomainCrt): InputStream? {
        // Spaces and newlines are removed before decoding; a decoding failure yields null instead
        // of throwing.
        val crt = domainCrt.crt.replace(" ".toRegex(), "").replace("\n".toRegex(), "")
        if (crt.isBlank()) return null
        return try {
            ByteArrayInputStream(crt.decodeToByteArray())
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }
}
