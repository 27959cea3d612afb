/*
 * Suggests a corrected e-mail address when the text after the last '@' is a known misspelling of a
 * common mail domain. A static lookup table, filled once when the class initializes, maps each
 * misspelled domain to the intended one. correctEmailDomain splits the address, looks up the
 * domain and rebuilds the address with the replacement. The table is only read after
 * initialization.
 */
package com.renmelia.consumer.utils;

import java.util.HashMap;

public class EmailDomainFixer {
	
	// Misspelled e-mail domains mapped to their intended spelling.
	private static HashMap<String, String> domainCorrections = new HashMap<String, String>();
	
	static {
		// Keys are matched as whole strings with exact case against the full domain, so each
		// variant, including each country suffix such as .co.uk, needs its own entry; "Gmail.con"
		// or a domain with trailing spaces finds nothing.
		domainCorrections.put("gmsil.com", "gmail.com");
		domainCorrections.put("gnail.com", "gmail.com");
		domainCorrections.put("gmai.com", "gmail.com");
		domainCorrections.put("hmail.com", "gmail.com");
		domainCorrections.put("gmail.cim", "gmail.com");
		
		
		domainCorrections.put("hotmail.co.ul", "hotmail.co.uk");
		domainCorrections.put("hotmail.con", "hotmail.com");
		domainCorrections.put("hormail.com", "hotmail.com");
		domainCorrections.put("hotnail.com", "hotmail.com");
		
		domainCorrections.put("yahoo.co.ul", "yahoo.co.uk");
		
		domainCorrections.put("gamil.com", "gmail.com");
		domainCorrections.put("gmail.vom", "gmail.com");
		domainCorrections.put("gmil.com", "gmail.com");
		domainCorrections.put("gmail.clm", "gmail.com");
		domainCorrections.put("homail.com", "hotmail.com");
		domainCorrections.put("hotmai.com", "hotmail.com");
		domainCorrections.put("hotmail.cim", "hotmail.com");
		domainCorrections.put("hotmsil.com", "hotmail.com");
		domainCorrections.put("gmail.co", "gmail.com");
		domainCorrections.put("hotmail.co.ik", "hotmail.com");
		domainCorrections.put("fmail.com", "gmail.com");
		domainCorrections.put("gmaul.com", "gmail.com");
		domainCorrections.put("gmail.cpm", "gmail.com");
		domainCorrections.put("gma.com", "gmail.com");
		domainCorrections.put("gmaol.com", "gmail.com");
		domainCorrections.put("yahoo.co", "yahoo.com");
		domainCorrections.put("hotmaul.com", "hotmail.com");
		domainCorrections.put("hotmail.vom", "hotmail.com");
		domainCorrections.put("hotmil.com", "hotmail.com");
		domainCorrections.put("hotmail.co", "hotmail.com");
		domainCorrections.put("gmaik.com", "gmail.com");
		domainCorrections.put("yahoo.co.ik", "yahoo.co.uk");
		domainCorrections.put("gmal.com", "gmail.com");
		domainCorrections.put("hitmail.co.uk", "hotmail.co.uk");
		domainCorrections.put("gmail.xom", "gmail.com");
		domainCorrections.put("hoymail.com", "hotmail.com");
		domainCorrections.put("hotmail.clm", "hotmail.com");
		domainCorrections.put("yahoo.co.uj", "yahoo.co.uk");
		domainCorrections.put("hotmail.co.um", "hotmail.co.uk");
		domainCorrections.put("gmail.col", "gmail.com");
		domainCorrections.put("hotma.com", "hotmail.com");
		domainCorrections.put("yahoo.cim", "yahoo.com");
		domainCorrections.put("gmail.cm", "gmail.com");
		domainCorrections.put("hotmaik.com", "hotmail.com");
		domainCorrections.put("jotmail.com", "hotmail.com");
		domainCorrections.put("gail.com", "gmail.com");
		domainCorrections.put("hotmal.com", "hotmail.com");
		domainCorrections.put("hotmaol.com", "hotmail.com");
		domainCorrections.put("gmail.cin", "gmail.com");
		domainCorrections.put("gmail.ckm", "gmail.com");
		domainCorrections.put("tahoo.co.uk", "yahoo.co.uk");
		domainCorrections.put("hptmail.com", "hotmail.com");
		domainCorrections.put("gmail.cok", "gmail.com");
		domainCorrections.put("uahoo.com", "yahoo.com");
		domainCorrections.put("live.co.ul", "live.co.uk");
		domainCorrections.put("yahoo.co.um", "yahoo.co.uk");
		domainCorrections.put("hotmail.cpm", "hotmail.com");
		domainCorrections.put("hotmaill.com", "hotmail.com");
		domainCorrections.put("gmail.om", "gmail.com");
		domainCorrections.put("yahoo.couk", "yahoo.co.uk");
		domainCorrections.put("hotmail.cm", "hotmail.com");
		domainCorrections.put("hotmial.com", "hotmail.com");
		domainCorrections.put("gamail.com", "gmail.com");
		domainCorrections.put("hotmail.col", "hotmail.com");
		domainCorrections.put("gmaiil.com", "gmail.com");
		domainCorrections.put("gmail.com.com", "gmail.com");
		domainCorrections.put("hotmail.xom", "hotmail.com");
		domainCorrections.put("hotail.com", "hotmail.com");
		domainCorrections.put("gmail.conm", "gmail.com");
		domainCorrections.put("gmaio.com", "gmail.com");
		domainCorrections.put("hotamail.com", "hotmail.com");
		domainCorrections.put("yahoo.oe", "yahoo.ie");
		domainCorrections.put("hotmaio.com", "hotmail.com");
		domainCorrections.put("yahooo.co.uk", "yahoo.co.uk");
		domainCorrections.put("htmail.com", "hotmail.com");
		domainCorrections.put("hotmail.come", "hotmail.com");
		domainCorrections.put("hotmmail.com", "hotmail.com");
		// Several keys are put a second time further down; HashMap.put keeps the last value, and
		// each repeat here carries the same value as before, so the table contents stay the same.
		domainCorrections.put("hotmail.co", "hotmail.com");
		domainCorrections.put("hotmail.con", "hotmail.com");
		domainCorrections.put("hotmal.com", "hotmail.com");
		domainCorrections.put("hotmall.com", "hotmail.com");
		domainCorrections.put("hormail.com", "hotmail.com");
		domainCorrections.put("hotmsil.com", "hotmail.com");
		domainCorrections.put("hotnail.com", "hotmail.com");
		domainCorrections.put("hoymail.com", "hotmail.com");
		domainCorrections.put("hormail.co.uk", "hotmail.co.uk");
		domainCorrections.put("hotmal.co.uk", "hotmail.co.uk");
		domainCorrections.put("hotmil.co.uk", "hotmail.co.uk");
		domainCorrections.put("hotmaul.co.uk", "hotmail.co.uk");
		domainCorrections.put("hotmail.vo.uk", "hotmail.co.uk");
		domainCorrections.put("hotmsil.co.uk", "hotmail.co.uk");
		domainCorrections.put("hotnail.co.uk", "hotmail.co.uk");
		domainCorrections.put("hptmail.co.uk", "hotmail.co.uk");
		domainCorrections.put("homail.co.uk", "hotmail.co.uk");
		domainCorrections.put("jotmail.co.uk", "hotmail.co.uk");
		domainCorrections.put("yaho.com", "yahoo.com");
		domainCorrections.put("yaho.co", "yahoo.com");
		// A key need not be a one-letter slip: a bare "yahoo." with its trailing dot, or the
		// doubled "gmail.com.com" above, is also rewritten, because lookup only asks whether the
		// exact domain string is a key.
		domainCorrections.put("yahoo.", "yahoo.com");
		domainCorrections.put("yah00.com", "yahoo.com");
		domainCorrections.put("yahoo.vo.uk", "yahoo.co.uk");
		domainCorrections.put("gmale.com", "gmail.com");
		domainCorrections.put("gmail.con", "gmail.com");
		domainCorrections.put("gmal.com", "gmail.com");
		domainCorrections.put("gmal.co", "gmail.com");
		domainCorrections.put("gmail.co", "gmail.com");
		domainCorrections.put("gmail.cim", "gmail.com");
		domainCorrections.put("gmaik.com", "gmail.com");
		domainCorrections.put("gmaul.com", "gmail.com");
		domainCorrections.put("gmil.com", "gmail.com");
		domainCorrections.put("gnail.com", "gmail.com");
		domainCorrections.put("googlemail.cm", "googlemail.com");
		domainCorrections.put("googlmail.com", "googlemail.com");
		domainCorrections.put("goolelmail.com", "googlemail.com");
		domainCorrections.put("goolemail.com", "googlemail.com");
		domainCorrections.put("goolglemail.com", "googlemail.com");
		domainCorrections.put("hooglemail.com", "googlemail.com");
		domainCorrections.put("gpoglemail.com", "googlemail.com");
		domainCorrections.put("aol.co", "aol.com");
		domainCorrections.put("mtlworld.com", "ntlworld.com");
	}
	
	public static String correctEmailDomain(String email) {
		String fixedEmail = null;
		
		if (email != null) {
			// Using the last '@' leaves any earlier '@' in the local part untouched; an address
			// ending in '@' yields an empty domain, which is not a key, so the result is null.
			int lastAt = email.lastIndexOf("@");
			if (lastAt >= 0) {
				String domain = email.substring(lastAt + 1);
				String fixedDomain = domainCorrections.get(domain);
				if (fixedDomain != null) {
					// The prefix runs to lastAt + 1 so that the '@' itself is kept and only the
					// domain text is replaced.
					fixedEmail = email.substring(0, lastAt + 1) + fixedDomain;
				} else {
					fixedEmail = null;
				}
			}
		}
		
		return fixedEmail;
	}
}
