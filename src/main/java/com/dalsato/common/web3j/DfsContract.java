/*
 * Shared plumbing of the contract wrappers. transact wraps a named function with no outputs and
 * sends it through the TransactionManager as an asynchronous transaction. call wraps one with a
 * single output of the requested type and decodes that value from the node's answer. A
 * transaction's outcome is read afterwards from its receipt with getNotifyEvents.
 */
package com.dalsato.common.web3j;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.web3j.abi.EventValues;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.Contract;
import org.web3j.tx.TransactionManager;

/**
 * Base of the storage and COU contracts. Each transaction of theirs ends in the event
 * Notify(uint256 _errno, string _info), where a non-zero _errno is the contract's refusal.
 */
public abstract class DfsContract extends Contract {
	/**
	 * Both parameters are non-indexed, so they come from the log data in order, errno then info;
	 * the topic matched is the Keccak of the event's signature.
	 */
	private static final Event NOTIFY = new Event("Notify", Collections.<TypeReference<?>>emptyList(),
			Arrays.<TypeReference<?>>asList(TypeReference.create(Uint256.class), TypeReference.create(Utf8String.class)));

	protected DfsContract(String contractAddress, Web3j web3j, TransactionManager transactionManager,
			BigInteger gasPrice, BigInteger gasLimit)
	{
		super(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	/**
	 * The Notify events of a receipt, none for a null receipt.
	 */
	public List<NotifyEventResponse> getNotifyEvents(TransactionReceipt transactionReceipt)
	{
		List<NotifyEventResponse> responses = new ArrayList<NotifyEventResponse>();
		if (transactionReceipt == null)
		{
			return responses;
		}
		// Logs of other events in the receipt are skipped, so the list may be empty.
		for (EventValues values : extractEventParameters(NOTIFY, transactionReceipt))
		{
			NotifyEventResponse response = new NotifyEventResponse();
			// The casts depend on the parameter order in NOTIFY.
			response._errno = (Uint256) values.getNonIndexedValues().get(0);
			response._info = (Utf8String) values.getNonIndexedValues().get(1);
			responses.add(response);
		}
		return responses;
	}

	protected Future<TransactionReceipt> transact(String name, Type... args)
	{
		// No output types, because a transaction gives back nothing but its receipt.
		return executeTransactionAsync(new Function(name, Arrays.asList(args),
				Collections.<TypeReference<?>>emptyList()));
	}

	protected <T extends Type> Future<T> call(String name, Class<T> returnType, Type... args)
	{
		return executeCallSingleValueReturnAsync(new Function(name, Arrays.asList(args),
				Arrays.<TypeReference<?>>asList(TypeReference.create(returnType))));
	}

	public static class NotifyEventResponse {
		public Uint256 _errno;
		public Utf8String _info;
	}
}
