/*
 * Splits comma-separated address strings and checks each entry by having javax.mail parse it.
 */
package com.alvator.mail

import javax.mail.internet.InternetAddress

object EmailAddressUtil {

def splitAddressList(addresses: String) =
	addresses.split(",").map(_.trim).filter(_.length > 0).toList

def validateEmailAddress(address: String) = {
	try {
		// The constructor throws on unparseable syntax, and any exception counts as invalid.
		new InternetAddress(address)
		true
	} catch {
	case ex: Exception => false
	}
}

/**
 * Empty or all-blank input passes, since it has no addresses.
 */
def validateEmailAddressList(addresses: String): Boolean =
	splitAddressList(addresses).forall(validateEmailAddress(_))

def getInvalidEmailAddresses(addresses: String): List[String] =
	// Rejected entries keep their input order and any duplicates.
	splitAddressList(addresses).filterNot(validateEmailAddress(_))

}
