package com.dalsato.common.web3j.tx;

import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.tx.RawTransactionManager;

/**
 * Signs each transaction with the wallet's credentials and sends it raw, polling for the
 * receipt attempts times, sleepDuration ms apart.
 */
public class DfsRawTransactionManager extends RawTransactionManager {
	public DfsRawTransactionManager(Web3j web3j, Credentials credentials, int attempts, int sleepDuration)
	{
		super(web3j, credentials, attempts, sleepDuration);
	}
}
