/*
 * Receives the verdict of a domain check together with the URL that was checked.
 */
package app.domain

interface DomainCheckCallback {

    fun onCheckResult(url: String, result: DomainCheckResult)

}
