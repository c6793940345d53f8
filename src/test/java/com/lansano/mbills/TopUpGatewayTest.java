/*
 * Checks that MobilePage's MD5-over-SHA1 checksum of a sample pipe-joined recharge key gives the
 * expected digest.
 */
package com.lansano.mbills;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The top-up checksum that every recharge rests on.
 */
public class TopUpGatewayTest extends AppTest {

	@Test
	public void checksumMatchesTheProtocolExample() throws Exception {
		String key = "YOUR_LOGIN_ID|011400000000000|B100|2|08031234567|50000|YOUR_ANI_NUMBER|a@b.example|YOUR_PUBLIC_KEY";
		assertEquals("4732f81b0a20473943dc7d7bdcd9222f", MobilePage.getMD5EncryptedString(MobilePage.SHA1(key)));
	}
}
