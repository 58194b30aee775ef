/*
 * Stand-in for an outside web3j add-on that no registry serves: builds a CostomerWeb3j.
 */
package org.juzix.web3j.protocol;

import org.web3j.protocol.http.HttpService;

public class CustomerWeb3jFactory {
	public static CostomerWeb3j buildweb3j(HttpService httpService)
	{
		return new CostomerWeb3j(httpService);
	}
}
