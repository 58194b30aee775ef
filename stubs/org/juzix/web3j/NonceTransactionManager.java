/*
 * Stand-in for an outside web3j add-on that no registry serves: signs each transaction with the
 * credentials and the account's nonce, and sends it raw.
 */
package org.juzix.web3j;

import org.juzix.web3j.protocol.CostomerWeb3j;
import org.web3j.crypto.Credentials;
import org.web3j.tx.RawTransactionManager;

public class NonceTransactionManager extends RawTransactionManager {
	public NonceTransactionManager(CostomerWeb3j web3j, Credentials credentials, int attempts, int sleepDuration)
	{
		super(web3j, credentials, attempts, sleepDuration);
	}
}
