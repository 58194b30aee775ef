/*
 * Looks up a contract's address by name through getRoute. It extends web3j's Contract directly
 * rather than DfsContract because it sends no transactions and reads no Notify event.
 */
package com.dalsato.common.web3j;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.protocol.Web3j;
import org.web3j.tx.Contract;
import org.web3j.tx.TransactionManager;

/**
 * Routes a contract name to its address.
 */
public class SystemProxy extends Contract {
	private SystemProxy(String contractAddress, Web3j web3j, TransactionManager transactionManager,
			BigInteger gasPrice, BigInteger gasLimit)
	{
		super(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	public static SystemProxy load(String contractAddress, Web3j web3j,
			TransactionManager transactionManager, BigInteger gasPrice, BigInteger gasLimit)
	{
		return new SystemProxy(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	public Future<List<Type>> getRoute(Utf8String name)
	{
		// The answer is a list of decoded values with the one Address at index 0, which the test
		// reads with get(0) and toString.
		return executeCallMultipleValueReturnAsync(new Function("getRoute", Arrays.<Type>asList(name),
				Arrays.<TypeReference<?>>asList(TypeReference.create(Address.class))));
	}
}
