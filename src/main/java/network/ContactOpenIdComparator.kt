package network

import data.Contact

// Orders contacts whose login matches openId (ignoring case) first.
class ContactOpenIdComparator(private val openId: String?) : Comparator<Contact> {
    /**
     * Arguments are swapped so a matching login sorts first; null openId never matches.
     */
    override fun compare(a: Contact, b: Contact): Int = compareValues(b.login.equals(openId, true), a.login.equals(openId, true))
}
