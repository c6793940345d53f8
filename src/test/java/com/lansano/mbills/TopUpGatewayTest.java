package com.lansano.mbills;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The top-up checksum and the gateway's rules that every recharge rests on.
 */
public class TopUpGatewayTest extends AppTest {

	@Test
	public void checksumMatchesTheProtocolExample() throws Exception {
		String key = "YOUR_LOGIN_ID|011400000000000|B100|2|08031234567|50000|YOUR_ANI_NUMBER|a@b.example|YOUR_PUBLIC_KEY";
		assertEquals("4732f81b0a20473943dc7d7bdcd9222f", MobilePage.getMD5EncryptedString(MobilePage.SHA1(key)));
	}

	@Test
	public void gatewayRechargesOnlyASignedRequestForAKnownBatch() throws Exception {
		assertEquals("Successfull", recharge("YOUR_LOGIN_ID", "B100", "50000", "50000", "YOUR_PUBLIC_KEY"));
		assertEquals("Invalid Checksum", recharge("YOUR_LOGIN_ID", "B100", "90000", "50000", "YOUR_PUBLIC_KEY"));
		assertEquals("Invalid Checksum", recharge("YOUR_LOGIN_ID", "B100", "50000", "50000", "PUBLIC_KEY"));
		assertEquals("Invalid BatchId", recharge("YOUR_LOGIN_ID", "B999", "50000", "50000", "YOUR_PUBLIC_KEY"));
		assertEquals("Invalid LoginId", recharge("SOMEONE", "B100", "50000", "50000", "YOUR_PUBLIC_KEY"));
	}

	/** Sends a FlexiRecharge through MobilePage, its checksum made over signedAmount with that key. */
	private static String recharge(String login, String batch, String amount, String signedAmount, String publicKey)
			throws Exception {
		String request = "01" + System.nanoTime();
		String key = login + "|" + request + "|" + batch + "|2|08031234567|" + signedAmount
				+ "|YOUR_ANI_NUMBER|gateway@mail.example|" + publicKey;
		String checksum = MobilePage.getMD5EncryptedString(MobilePage.SHA1(key));
		return new MobilePage().getSoapResponse(login, request, batch, "2", "08031234567", amount, "YOUR_ANI_NUMBER",
				"gateway@mail.example", checksum);
	}
}
