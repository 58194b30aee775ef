/*
 * Stand-in for an outside web3j add-on that no registry serves: a plain JSON-RPC Web3j client.
 */
package org.juzix.web3j.protocol;

import org.web3j.protocol.Web3jService;
import org.web3j.protocol.core.JsonRpc2_0Web3j;

public class CostomerWeb3j extends JsonRpc2_0Web3j {
	public CostomerWeb3j(Web3jService web3jService)
	{
		super(web3jService);
	}
}
