/*
 * The three outcomes of a domain check, with one boolean predicate per outcome for callers to
 * test.
 */
package app.domain

enum class DomainCheckResult {
    /** 域名合法 */
    LEGAL,

    /** 域名在黑名单中 */
    ILLEGAL_IN_BLACKLIST,

    /** 域名不在域名列表中 */
    ILLEGAL_NOT_IN_DOMAIN_LIST;

    fun  isIllegalInBlacklist() = this == ILLEGAL_IN_BLACKLIST
    fun  isLegal() = this == LEGAL
    fun  isIllegalNotInDomainList() = this == ILLEGAL_NOT_IN_DOMAIN_LIST

}
