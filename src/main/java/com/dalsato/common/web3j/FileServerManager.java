/*
 * Typed calls into the file-server contract. insert and deleteById are transactions answered
 * through the receipt's Notify event, and listAll is a call that returns the listed servers as one
 * string.
 */
package com.dalsato.common.web3j;

import java.math.BigInteger;
import java.util.concurrent.Future;

import org.web3j.abi.datatypes.Utf8String;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.TransactionManager;

/**
 * The file-server list: FileServer JSON kept under its id.
 */
public class FileServerManager extends DfsContract {
	private FileServerManager(String contractAddress, Web3j web3j, TransactionManager transactionManager,
			BigInteger gasPrice, BigInteger gasLimit)
	{
		super(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	public static FileServerManager load(String contractAddress, Web3j web3j,
			TransactionManager transactionManager, BigInteger gasPrice, BigInteger gasLimit)
	{
		return new FileServerManager(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	/**
	 * json is a FileServer written as JSON; its id is the key that deleteById takes.
	 */
	public Future<TransactionReceipt> insert(Utf8String json)
	{
		return transact("insert", json);
	}

	public Future<TransactionReceipt> deleteById(Utf8String id)
	{
		return transact("deleteById", id);
	}

	public Future<Utf8String> listAll()
	{
		// Takes no arguments, so the selector alone is the call data.
		return call("listAll", Utf8String.class);
	}
}
