// Stand-in for the vendor SDK class com.secure.comm.entry.SPX509Info, written from the app's calls:
// a certificate's subject, issuer and validity (epoch millis); notAfter <= 0 means it could not be read,
// and subject then holds the error text.
package com.secure.comm.entry;

public class SPX509Info {
	public String subject = "";
	public String issuer = "";
	public long notBefore;
	public long notAfter;
}
